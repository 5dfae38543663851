/*
 * Drives SIP and XMPP login during provisioning and reports the outcome to a UI handler. start
 * binds the VoIP service and subscribes to SIP registration broadcasts and XMPP status events.
 * applySettings writes the held settings into AppSettings and AppConfig, starts SIP and asks for
 * an XMPP restart. Results come back asynchronously through registrationReceiver and
 * onEventMainThread, which update AccountManager2, clear stored credentials on failure and post
 * UiEvent messages. The sipStarting and xmppStarting flags mark an attempt in progress, so each
 * attempt yields at most one success or error message.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vtr.softphone.R;

public class SipRegistrationManager {
	public final Activity activity;

	/**
	 * Must be set before applySettings, which dereferences it without a null check.
	 */
	public AccountSettings settings;
	/**
	 * May be null; every message send below is guarded.
	 */
	private final Handler handler;
	/**
	 * Set in onServiceConnected and not cleared on disconnect, so calls also check serviceBound.
	 */
	private VoipService voipService;
	public boolean serviceBound = false;
	/**
	 * Set when an attempt starts in applySettings and cleared by compareAndSet when its first
	 * result arrives, so later results post no UI message.
	 */
	private AtomicBoolean xmppStarting = new AtomicBoolean(false);
	private AtomicBoolean sipStarting = new AtomicBoolean(false);

	public SipRegistrationManager (Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the VoipService.LocalBinder handed out by that service; any other
			// IBinder throws ClassCastException.
			voipService = ((VoipService.LocalBinder)service).getService();
			serviceBound = true;
			// Covers applySettings having run before the bind completed: its own startSip call was
			// skipped because serviceBound was false, so SIP starts here instead.
			if(sipStarting.get()) {
				startSipService();
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Called when the connection is lost; voipService keeps its old reference, so callers
			// rely on this flag.
			serviceBound = false;
		}
	};

	public final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action in the filter is logged; REGISTRATION_CHANGED matches neither branch
			// below, so it has no other effect.
			Logger.logInfo(SipRegistrationManager.class, "SipRegistration Broadcast: %s", action);

			// On failure the stored SIP identity, instance id and servers are cleared and the
			// account is marked inactive. SipAccountConfig is then reloaded and SIP is stopped in
			// the service.
			if(ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_FAILED")) {
				AppSettings.getInstance().setString("sip_username", null);
				AppSettings.getInstance().setString("sip_password", null);
				AppSettings.getInstance().setString("rfc5626_instance_id", null);
				AppSettings.getInstance().setBoolean("account_active", false);
				AppSettings.getInstance().setString("sip_server", null);
				AppSettings.getInstance().setString("sip_proxy_servers", null);

				AppConfig.getInstance().setPrefsInit(false);
				SipAccountConfig.getInstance().loadFromSettings();
				resetSip();
				Bundle extras = intent.getExtras();
				// Defaults to 0 when the broadcast has no extras or no status code; the value
				// travels as arg1 of the SIP_LOGIN_ERROR message.
				int status = 0;
				if(extras != null) {
					if(!extras.isEmpty()) {
						status = extras.getInt("extra_sip_registration_status_code", 0);
					}
				}

				AccountManager2.beginUpdate();
				AccountManager2.setSipLoggedIn(false);
				AppConfig.getInstance().setAccountCreated(false);
				// compareAndSet both checks and clears the flag, so only the first result of an
				// attempt reaches the UI; a failure broadcast while no attempt is running updates
				// state but posts nothing.
				if(handler != null && sipStarting.compareAndSet(true, false))
					handler.sendMessage(handler.obtainMessage(UiEvent.SIP_LOGIN_ERROR.ordinal(), status, 0));
			}
			else if(ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_SUCCESS")) {
				AccountManager2.beginUpdate();
				AccountManager2.setSipLoggedIn(true);
				AppConfig.getInstance().setAccountCreated(true);
				if(handler != null && sipStarting.compareAndSet(true, false))
					handler.sendMessage(handler.obtainMessage(UiEvent.SIP_LOGIN_SUCCESS.ordinal()));
			}
		}
	};

	/**
	 * Receives XmppStatusEvent posts once start has registered this object with EventBroadcaster.
	 * Only LOGIN_SUCCESS and DISCONNECT_OR_ERROR are handled; any other status is only logged.
	 */
	public void onEventMainThread(XmppStatusEvent event) {
		Logger.logInfo(this, "XmppStatusEvent: %s", event.status);
		switch (event.status) {
		case LOGIN_SUCCESS:
			AccountManager2.beginUpdate();
			AccountManager2.setXmppLoggedIn(true);
			if(handler != null && xmppStarting.compareAndSet(true, false))
				handler.sendMessage(handler.obtainMessage(UiEvent.XMPP_LOGIN_SUCCESS.ordinal()));
			break;



		// Clears the stored XMPP account and marks the account as not created even when no attempt
		// is running; only the UI message depends on xmppStarting.
		case DISCONNECT_OR_ERROR:
			AccountManager2.beginUpdate();
			AccountManager2.setXmppLoggedIn(false);
			AppConfig appConfig = AppConfig.getInstance();
			appConfig.setXmppUsername(null);
			appConfig.setXmppPassword(null);
			appConfig.setXmppServer(null);
			appConfig.setXmppJid(null);
			appConfig.setXmppResource(null);
			appConfig.setPrefsInit(false);
			SipAccountConfig.getInstance().loadFromSettings();
			AppConfig.getInstance().setAccountCreated(false);

			if(handler != null && xmppStarting.compareAndSet(true, false)) {
				// When the cause yields non-empty text, that text travels as msg.obj; otherwise
				// the message carries no object.
				if(event.cause != null && ValueChecks.hasText(event.cause.getErrorMessage(activity.getApplicationContext()))) {
					handler.sendMessage(handler.obtainMessage(UiEvent.XMPP_LOGIN_ERROR.ordinal(), event.cause.getErrorMessage(activity.getApplicationContext())));
				}
				else {
					handler.sendMessage(handler.obtainMessage(UiEvent.XMPP_LOGIN_ERROR.ordinal()));
				}
			}
			break;
		}
	}

	private void setSettings(AccountSettings settings) {
		this.settings = settings;
	}

	private boolean hasSettings() {
		return this.settings != null;
	}

	/**
	 * Binding is asynchronous, so voipService stays null until onServiceConnected; applySettings
	 * before that stores settings and SIP is started once the service connects.
	 */
	public final void start() {
		try {
			this.activity.bindService(new Intent(this.activity.getApplicationContext(), VoipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			Logger.logErrorDetailed(this, e, "Can't bind Service");
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_FAILED");
		intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_CHANGED");
		intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_SUCCESS");
		// Registered on the activity, so stop or unregisterRegistrationReceiver must run before
		// the activity is destroyed.
		// On API 33 and later the receiver must say it is not exported (only this app's broadcasts).
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			this.activity.registerReceiver(registrationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.activity.registerReceiver(registrationReceiver, intentFilter);
		}

		// Paired with unregisterIfNeeded in stop.
		EventBroadcaster.registerIfNeeded(this);
	}

	/**
	 * Undoes start. It unbinds only when a connection was made, ignores errors from unregistering
	 * the receiver, then drops the event subscription.
	 */
	private void stop() {
		try{
			if(serviceBound) {
				this.activity.unbindService(serviceConnection);
				serviceBound = false;
			}
		}
		catch(Exception e) {
			Logger.logWarnDetailed(this, e, "Unable to unbind Service");
		}
		try {this.activity.unregisterReceiver(registrationReceiver);}catch(Exception e){}
		EventBroadcaster.unregisterIfNeeded(this);
	}

	public final void applySettings() {
		// apply sip settings
		if(!sipStarting.get() && !xmppStarting.get()) {
			AppConfig.getInstance().reload();
		}
		// compareAndSet comes last in the chain, so the flag is taken only when every required SIP
		// field has text. A second call during a running SIP attempt skips this block.
		// transportType.toString gives the enum name, which is never empty.
		if(ValueChecks.hasText(settings.sipUsername) && ValueChecks.hasText(settings.sipServer) &&
				ValueChecks.hasText(settings.sipPassword) && ValueChecks.hasText(settings.sipRealm) &&
				ValueChecks.hasText(settings.transportType.toString()) && sipStarting.compareAndSet(false, true)) {
			AccountManager2.beginUpdate();
			AccountManager2.setLoginInProgress(true);

			String username = settings.sipUsername;
			String password = settings.sipPassword;
			String server = settings.sipServer;
			String port = settings.sipServerPort;
			String proxy = settings.sipProxyServers;

			String domain = settings.sipRealm;
			String transport = settings.transportType.toString();
			String stun = settings.stunServer;

			AppSettings.getInstance().setString("sip_server_port", port);
			AppSettings.getInstance().setString("network_transport_type", transport);
			AppSettings.getInstance().setString("sip_server", server);
			AppSettings.getInstance().setString("sip_realm", domain);
			// An empty proxy falls back to the server, so an empty proxy with server S stores S.
			AppSettings.getInstance().setString("sip_proxy_servers", ValueChecks.hasText(proxy) ? proxy : server);
			AppSettings.getInstance().setString("sip_username", username);
			AppSettings.getInstance().setString("sip_password", password);
			AppSettings.getInstance().setString("stun_server", stun);
			// STUN is switched on exactly when a STUN server is given.
			AppSettings.getInstance().setBoolean("enable_stun", ValueChecks.hasText(stun));
			// Builds a name-based UUID (MD5, version 3) from the username plus
			// getGooglePlayInstanceId, so the same pair always yields the same id, wrapped as
			// <urn:uuid:...>. getBytes uses the platform default charset.
			AppSettings.getInstance().setString("rfc5626_instance_id",
					"<urn:uuid:" + UUID.nameUUIDFromBytes((username + AppConfig.getInstance().getGooglePlayInstanceId()).getBytes()).toString() + ">");
			AppSettings.getInstance().setBoolean("account_active", true);

			// Reloads SipAccountConfig after marking prefs initialised, so it reads the values
			// just written.
			AppConfig.getInstance().setPrefsInit(true);
			SipAccountConfig.getInstance().loadFromSettings();

			try {
				// If the bind has not completed yet, this is skipped, and onServiceConnected
				// starts SIP because sipStarting is now true.
				if(serviceBound && voipService != null) {
					voipService.startSip();
				}
			}
			catch (RemoteException e) {
				Logger.logErrorDetailed(this, e, "Can't start SIP service");
			}
		}

		// apply xmpp settings
		if(ValueChecks.hasText(settings.xmppServer) && ValueChecks.hasText(settings.xmppPort) &&
				ValueChecks.hasText(settings.xmppUsername) && ValueChecks.hasText(settings.xmppPassword) &&
				xmppStarting.compareAndSet(false, true)) {
			// Same rule as the SIP block: the flag is taken only if server, port, username and
			// password all have text.
			AccountManager2.beginUpdate();
			AccountManager2.setLoginInProgress(true);

			String xmppServer = settings.xmppServer;
			String xmppPort = settings.xmppPort;
			String xmppUsername = settings.xmppUsername;
			String xmppPassword = settings.xmppPassword;

			AppConfig.getInstance().setXmppServer(xmppServer);
			AppConfig.getInstance().setStringById(R.string.xmpp_port, xmppPort);
			AppConfig.getInstance().setXmppUsername(xmppUsername);
			AppConfig.getInstance().setXmppPassword(xmppPassword);

			// Only requests a restart; the login result returns as an XmppStatusEvent in
			// onEventMainThread, which clears xmppStarting.
			EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.XMPP_RESTART).from(this));
		}
	}

	/**
	 * Same bind as in start, without the broadcast and event registration.
	 */
	private void bindVoipService() {
		try {
			this.activity.bindService(new Intent(this.activity.getApplicationContext(), VoipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			Logger.logErrorDetailed(this, e, "Can't bind Service");
		}
	}
	
	/**
	 * serviceBound guards against unbinding a connection that was never made.
	 */
	private void unbindVoipService() {
		try {
			if(serviceBound) {
				this.activity.unbindService(serviceConnection);
				serviceBound = false;
			}
		}
		catch(Exception e) {
			Logger.logWarnDetailed(this, e, "Unable to unbind Service");
		}
	}
	
	/**
	 * Used by onServiceConnected; does nothing while the service is unbound.
	 */
	private void startSipService() {
		try {
			if(serviceBound && voipService != null) {
				voipService.startSip();
			}
		}
		catch (RemoteException e) {
			Logger.logErrorDetailed(this, e, "Can't start SIP service");
		}
	}
	
	private void restartXmpp() {
		EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.XMPP_RESTART).from(this));
	}

	/**
	 * Sets the service registration state to 0 and stops SIP. It is skipped when unbound, so a
	 * failure broadcast without a connection only clears stored settings.
	 */
	private void resetSip() {
		try {
			if(serviceBound && voipService != null) {
				voipService.setRegistrationState(0);
				voipService.stopSip();
			}
		}
		catch (RemoteException e) {
			Logger.logErrorDetailed(this, e, "Can't start SIP service");
		}
	}
	
	/**
	 * Builds the same filter as start; on API 33 and later the receiver is registered as not
	 * exported.
	 */
	private void registerRegistrationReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_FAILED");
		intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_CHANGED");
		intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_SUCCESS");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(registrationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(registrationReceiver, intentFilter);
		}
	}
	
	private void unregisterRegistrationReceiver() {
		// Errors such as unregistering a receiver that is not registered are ignored.
		try {this.activity.unregisterReceiver(registrationReceiver);}catch(Exception e){}
	}
}
