/*
 * Base screen for provisioning flows. It shows the provisioning web view layout with a toolbar and
 * owns a handler that reacts to login messages sent as UiEvent ordinals. A subclass supplies
 * webController; the activity restarts its service binding on resume and releases it on destroy.
 * Only LOGIN_SUCCESS has an effect: it ends provisioning mode and closes the screen.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import net.vtr.softphone.R;

abstract public class ProvisioningBaseActivity extends BaseActivity2 {
	public static final class ActivityMessageHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep a destroyed activity alive; once it is
		 * collected, messages are dropped.
		 */
		final WeakReference<ProvisioningBaseActivity> activityRef;

		ActivityMessageHandler(ProvisioningBaseActivity activity) {
			this.activityRef = new WeakReference<ProvisioningBaseActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			final ProvisioningBaseActivity currActivity = this.activityRef.get();
			if(msg == null || currActivity == null)
				return;

			// msg.what carries a UiEvent ordinal, as sent with obtainMessage(UiEvent.X.ordinal())
			// in SipRegistrationManager.
			UiEvent msgEvent = UiEvent.fromOrdinal(msg.what);
			Logger.logVerbose(ProvisioningBaseActivity.class, "MESSAGE RECEIVED: %s", msgEvent);
			switch (msgEvent) {
			case LOGIN_IN_PROGRESS: {
				break;
			}
			case LOGIN_SUCCESS: {
				// Releases the PROVISIONING app mode before closing the screen; every other event
				// is only logged above.
				AppModeManager.getInstance().release(AppModeManager.AppMode.PROVISIONING);
				currActivity.finish();
				break;
			}
			case SIP_LOGIN_SUCCESS: {
				break;
			}
			case SIP_LOGIN_ERROR: {
				break;
			}
			case XMPP_LOGIN_SUCCESS: {
				break;
			}
			case XMPP_LOGIN_ERROR: {
				break;
			}
			}
		}
	}

	protected ProvisioningWebController webController;
	/**
	 * The no-argument Handler constructor ties it to the looper of the thread that builds the
	 * activity.
	 */
	protected final Handler messageHandler = new ActivityMessageHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_provisioning_webview);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			this.setTitleById(R.string.app_name);
			actionBar.setDisplayHomeAsUpEnabled(false);

			if(AppConfig.getInstance().isShowActionbarAppIcon()) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Guarded because nothing in this class assigns webController.
		if(this.webController != null && this.webController.serviceBinding != null) {
			this.webController.serviceBinding.start();
		}
	}

	@Override
	public final void onNetworkStateChanged(boolean hasNetworkConnection) {
	}

	@Override
	public void onDestroy() {
		// Releases the controller before the base teardown, so registrations it made on the
		// activity, such as the SMS receiver in SmsActivationProvisioning, are undone first.
		if(this.webController != null)
			this.webController.release();
		super.onDestroy();
	}
}
