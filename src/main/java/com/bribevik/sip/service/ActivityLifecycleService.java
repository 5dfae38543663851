/*
 * Keeps the app's SIP, XMPP, sync and billing services in step with whether any of its activities
 * are visible. Activity lifecycle events arrive through the event bus and go to
 * handleActivityVisible or handleBackground, which flip the shared inBackground and waitingForCall
 * flags, start the SIP and XMPP services, or schedule delayed broadcasts. lifecycleReceiver later
 * turns those broadcasts into a full stop, a contact-sync stop or a demand for security auth
 * again. SIP registration broadcasts and SIP/XMPP status events queue restart and
 * registration-check messages on LifecycleHandler, which act only while isInForeground holds.
 * shutdown cancels the alarms and handler restarts, unregisters the receivers, unbinds the
 * services and resets session state.
 */
package com.bribevik.sip.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.NonNull;

import com.android.vending.billing.IInAppBillingService;
import com.bribevik.sip.event.ActivityEvent;
import com.bribevik.sip.event.BillingPuchaseValidationEvent;
import com.bribevik.sip.event.BillingPurchaseQueryEvent;
import com.bribevik.sip.event.FragmentEvent;
import com.bribevik.sip.event.QueryDatabaseLog;
import com.bribevik.sip.event.SecurityAuthListenerEvent;
import com.bribevik.sipstack.events.ConnectivityChangeEvent;
import com.bribevik.sipstack.events.SipCallEvent;
import com.bribevik.sipstack.events.SipEvent;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.AsyncTaskEvent;
import com.bribevik.utils.events.RegistrationEvent;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.utils.events.base.EventBusEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.service.XmppService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vtr.softphone.R;

import unnamed.AppConfig;
import unnamed.EventBus;
import unnamed.AppReset;
import unnamed.AppSettings;
import unnamed.AppUpdateManager;
import unnamed.AccountManager2;
import unnamed.AsyncTaskExecutor;
import unnamed.BillingCache;
import unnamed.CallRegistry;
import unnamed.ConnectivityReceiver;
import unnamed.CoreService;
import unnamed.DelayedBroadcast;
import unnamed.EventBroadcaster;
import unnamed.FileStorage;
import unnamed.InAppPurchase;
import unnamed.ListPositionStore;
import unnamed.LoadHistoryTask;
import unnamed.Logger;
import unnamed.NotificationAction;
import unnamed.NotificationHelper;
import unnamed.PurchaseQueryTask;
import unnamed.PurchaseValidationTask;
import unnamed.ScheduleResendTask;
import unnamed.SettingsCache;
import unnamed.UiEvent;
import unnamed.ValueChecks;
import unnamed.VCardDisplayName;

/**
 * This is the home Service of the Application. It takes care of the app state when resumed/paused.
 */
public class ActivityLifecycleService extends CoreService
{
    /**
     * Delayed SIP restarts and registration checks are queued here as UiEvent ordinals in
     * msg.what; LifecycleHandler maps them back when they fire.
     */
    private final Handler handler = new LifecycleHandler(this);
    /**
     * Starts true, so the first visible event (or the INIT_SERVICE event posted from onCreate)
     * always runs the foreground transition once; compareAndSet on it keeps each transition from
     * running twice.
     */
    private final AtomicBoolean inBackground = new AtomicBoolean(true);
    /**
     * Set while the app would go to background but a call is still active; the next
     * CALL_STATUS_CHANGED clears it and retries handleBackground.
     */
    private final AtomicBoolean waitingForCall = new AtomicBoolean(false);
    /**
     * AIDL proxy set by billingConnection; stays null until the billing service connects and after
     * it disconnects.
     */
    private IInAppBillingService billingService;
    /**
     * Read from the billing_use_in_app resource in onCreate; when false the billing service is
     * never bound or unbound.
     */
    private boolean billingEnabled = false;
    /**
     * True between the FIRST and SECOND auth states; while true, going to background schedules no
     * re-auth alarm.
     */
    private boolean authInProgress = false;
    /**
     * Set only once the VoipService connection has started the connectivity monitor; shutdown
     * unbinds only when it is true.
     */
    private boolean voipBound = false;

    /**
     * Set by a DELAY_SERVICE_END event; the next background transition then uses a 300 s timeout
     * and clears it.
     */
    private boolean delayedStop = false;


    /**
     * Binds to VoipService in this process and uses the service object to drive the connectivity
     * monitor.
     */
    private final ServiceConnection voipConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder voipBinder)
        {
            // The cast works only because VoipService returns its LocalBinder, i.e. it runs in the
            // same process.
            VoipService voip = ((VoipService.LocalBinder) voipBinder).getService();
            // Returns false when a monitor already exists, so a repeated connection neither
            // creates a second receiver nor sets voipBound.
            if (startConnectivityMonitor(voip))
            {
                voipBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            voipBound = false;
        }
    };
    /**
     * Created on the first VoipService connection and released in shutdown after its monitor is
     * stopped.
     */
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Keeps billingService pointing at the current Play billing proxy, or null after a disconnect.
     */
    private final ServiceConnection billingConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Logger.logInfo(ActivityLifecycleService.class, "Billing Service Disconnected");
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Logger.logInfo(ActivityLifecycleService.class, "Billing Service Connected");
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCreate()
    {
        // The config counts as ready only when the settings cache has no missing entries and
        // prefs, editor, resources and resolver are all set; if any is missing, the whole config
        // is initialized again before super.onCreate() and the registrations below.
        AppConfig config = AppConfig.getInstance();
        Logger.logInfo(config, "cache: %b, prefs: %b, edit: %b, resources: %b, resolver: %b",
                !SettingsCache.getInstance().isMissingEntries(),
                null != config.prefs,
                null != config.prefsEditor,
                null != config.resources,
                null != config.contentResolver);
        boolean configured = !SettingsCache.getInstance().isMissingEntries() &&
                null != config.prefs &&
                null != config.prefsEditor &&
                null != config.resources &&
                null != config.contentResolver;
        if (!configured)
        {
            AppConfig.getInstance().init(this);
        }

        // Registers with the broadcaster and AccountManager2 before posting INIT_SERVICE, so that
        // event is handled by this service, which marks the app as not quit and runs the
        // foreground transition.
        super.onCreate();
        EventBroadcaster.registerIfNeeded(this);
        AccountManager2.getInstance().registerService(this);
        EventBus.getInstance().post(new ActivityEvent(null, ActivityEvent.LifecycleStage.INIT_SERVICE).from(this));

        // Call notifications are kept only when the current mode is an incoming call, so a service
        // start for that call does not remove its own notification.
        if (AccountManager2.getMode() != NotificationAction.INCOMING_CALL)
        {
            NotificationHelper.cancelCallNotifications(getApplicationContext());
        }

        // Intent filter for SIP registration failed/success updates
        IntentFilter sipFilter = new IntentFilter();
        sipFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_FAILED");
        sipFilter.addAction("com.bribevik.sipstack.service.INVALID_ACCOUNT");
        sipFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_CHANGED");
        sipFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_SUCCESS");
        // These four SIP actions are handled by sipReceiver to cancel or schedule SIP restarts.
        registerAppReceiver(sipReceiver, sipFilter);

        // Intent filter and Receiver for allowing to stop all services with a delay
        IntentFilter serviceStopFilter = new IntentFilter();
        serviceStopFilter.addAction(ACTION_END);
        serviceStopFilter.addAction(ACTION_END_SYNC);
        serviceStopFilter.addAction(ACTION_REQUIRE_AUTH);
        // The three actions here are exactly the broadcasts that the alarms built by
        // createServiceEndIntent, createSyncEndIntent and createAuthIntent fire later.
        registerAppReceiver(lifecycleReceiver, serviceStopFilter);

        // connect to SIP based background Services
        try
        {
            Intent startVoip = new Intent(ActivityLifecycleService.this, VoipService.class);
            // BIND_AUTO_CREATE creates VoipService if needed; once it connects, voipConnection
            // starts connectivity monitoring.
            bindService(startVoip, voipConnection, Context.BIND_AUTO_CREATE);
            startService(new Intent(ActivityLifecycleService.this, AudioService.class));
        }
        catch (SecurityException e)
        {
            Logger.logErrorDetailed(this, e, "Can't bind Service");
        }

        // First registration check after 15000 ms: it shows the registration notification only if
        // the app is in foreground by then; a CONNECTED event while active cancels it earlier.
        handler.sendMessageDelayed(handler.obtainMessage(UiEvent.CHECK_REGISTRATION_STATUS.ordinal()), REGISTRATION_CHECK_DELAY);

        // start Billing on Google Play
        billingEnabled = getResources().getBoolean(R.bool.billing_use_in_app);
        if (billingEnabled)
        {
            Logger.logVerbose(this, "Starting Google Play Billing Service");
            // The explicit package makes the bind intent target the Play Store app, as Android
            // requires explicit intents for bindService.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void shutdown()
    {
        // Forcing background and clearing the call wait makes isInForeground false, so any handler
        // message still queued (such as a registration check) does nothing when it fires.
        inBackground.set(true);
        waitingForCall.set(false);

        // Alarms go first so that a pending end, sync-end or auth broadcast cannot arrive while
        // the service is being torn down.
        cancelAllAlarms();
        cancelSipRestart();
        EventBroadcaster.unregisterIfNeeded(this);
        EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.STOP).from(this));
        AppUpdateManager.reset();

        NotificationHelper.cancelMessageNotifications(getApplicationContext());
        NotificationHelper.cancelRegistrationNotification(getApplicationContext());
        NotificationHelper.cancelOngoingCallNotification(getApplicationContext());

        // unregister Receivers
        try
        {
            // Each receiver is nulled after unregistering, so a second shutdown skips it instead
            // of failing.
            if (null != sipReceiver)
            {
                unregisterReceiver(sipReceiver);
                sipReceiver = null;
            }
        }
        catch (Exception e)
        {
            Logger.logErrorDetailed(this, e, "Can't unregister SipRegistrationReceiver");
        }
        try
        {
            if (null != lifecycleReceiver)
            {
                unregisterReceiver(lifecycleReceiver);
                lifecycleReceiver = null;
            }
        }
        catch (Exception e)
        {
            Logger.logErrorDetailed(this, e, "Can't unregister LifecycleReceiver");
        }

        // unbind services
        try
        {
            if (voipBound)
            {
                unbindService(voipConnection);
                voipBound = false;
            }
        }
        catch (Exception e)
        {
            Logger.logWarnDetailed(this, e, "Unable to unbind Service");
        }

        try
        {
            // The billing connection is unbound only when the proxy is currently set.
            if (billingEnabled && null != billingService)
            {
                unbindService(billingConnection);
            }
        }
        catch (Exception e)
        {
            // irrelevant
        }

        // reset all static/instance per app session member variables
        delayedStop = false;
        // The monitor is stopped before its receiver is unregistered, then dropped so a new
        // VoipService connection can start a fresh one.
        try
        {
            if (null != connectivityReceiver)
            {
                connectivityReceiver.stopMonitor();
                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }
        catch (Exception e)
        {
            Logger.logErrorDetailed(this, e, "Can't unregister ConnectivityReceiver");
        }
        FileStorage.getInstance().reset();
        VCardDisplayName.getInstance().reset();
        // Marks the session as quit; the INIT_SERVICE event of the next service start sets it back
        // to false.
        AppSettings.getInstance().setBoolean("has_been_quit", true);
        ListPositionStore.resetAll();
        // Runs on the thread pool, so shutdown does not wait for it.
        AsyncTaskExecutor.executeOnThreadPool(new ScheduleResendTask());
        AppReset.clearGlobals();
        // The base class shutdown runs last, after this service has released its own receivers and
        // bindings.
        super.shutdown();
    }

    /**
     * Routes each activity lifecycle stage: visible stages go to handleActivityVisible, PAUSE and
     * USER_LEAVE_HINT to handleBackground, DESTROY prunes the activity list; STOP and lost focus
     * change nothing.
     */
    public void onEventMainThread(ActivityEvent event)
    {
        if (null != event.activity)
        {
            Logger.logDebug(this, "ActivityEvent: %s, Class: %s", event.stage, event.activity.getClass().getSimpleName());
        }
        else
        {
            if (event.stage == ActivityEvent.LifecycleStage.INIT_SERVICE)
            {
                Logger.logDebug(this, "ActivityEvent: %s", event.stage);
            }
        }

        switch (event.stage)
        {
            case INIT_SERVICE:
                AppSettings.getInstance().setBoolean("has_been_quit", false);
                // A null activity means no activity is registered; only the foreground transition
                // and the stale-activity cleanup run.
                handleActivityVisible(null);
                break;
            case CREATE:
            case START:
            case RESUME:
            case ON_WINDOW_HAS_FOCUS:
                // Several of these stages arrive for one screen, but the compareAndSet in
                // handleActivityVisible starts the services only on the first.
                handleActivityVisible(event.activity);
                break;
            case USER_LEAVE_HINT:
            case PAUSE:
                handleBackground();
                break;
            case ON_WINDOW_NO_FOCUS:
            case STOP:
                break;
            // The destroyed activity is unregistered, then finished and stale ones are pruned, so
            // the count below reflects only live activities.
            case DESTROY:
                if (null != event.activity)
                {
                    AccountManager2.getInstance().unregisterActivity(event.activity);
                }
                AccountManager2.getInstance().pruneFinishedActivities();
                AccountManager2.getInstance().removeStaleActivities();
                // With no activity left, all services end after BACKGROUND_STOP_DELAY (30000 ms,
                // logged as 30 sec); this alarm uses the same request code as the background end
                // alarm.
                if (AccountManager2.getActivityCount() <= 0)
                {
                    Logger.logError(this, "Stopping all Services because no Activies running anymore with %d sec delay!", (BACKGROUND_STOP_DELAY / 1000));
                    scheduleAlarm(createServiceEndIntent(), BACKGROUND_STOP_DELAY);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ConnectivityChangeEvent connectivityEvent)
    {
        // Events with none of Wi-Fi, other network or a change flag set are ignored.
        boolean connected = (connectivityEvent.getConnectedWifi() || connectivityEvent.getConnectedOverNet() || connectivityEvent.getConnectivityChanged());
        if (!connected)
        {
            return;
        }

        // Connected on Wi-Fi: SIP and XMPP are each started or stopped by their own option; over
        // another network: XMPP is started if its service is not registered, then restarted; on a
        // bare change: XMPP is restarted; not connected: XMPP is stopped.
        if (connectivityEvent.getIsConnected())
        {
            if (connectivityEvent.getConnectedWifi())
            {
                // SIP and XMPP are started when the call and chat options allow them (Wi-Fi always
                // does), else stopped. The start helpers check the same options again, alongside
                // the enable flag.
                if (AppConfig.getInstance().isUseGsmDataCallOption())
                {
                    startVoipIfEnabled();
                }
                else
                {
                    EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_STOP).from(this));
                }
                if (AppConfig.getInstance().isUseGsmDataChatOption())
                {
                    startXmppIfEnabled();
                }
                else
                {
                    EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.XMPP_STOP).from(this));
                }
            }
            else if (connectivityEvent.getConnectedOverNet())
            {
                // XmppService stops itself when the network is lost: then it is started anew.
                if (!AccountManager2.getInstance().isServiceRegistered(XmppService.class))
                {
                    startXmppIfEnabled();
                }
                // The restart is posted even when startXmppIfEnabled just ran, or when XMPP is
                // disabled and nothing was started.
                EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.XMPP_RESTART).from(this));
            }
            else if (connectivityEvent.getConnectivityChanged())
            {
                // A change without Wi-Fi or other network only restarts XMPP and leaves SIP as it
                // is.
                EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.XMPP_RESTART).from(this));
            }
        }
        else
        {
            // Only XMPP is stopped on loss of connection; SIP is left running.
            EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.XMPP_STOP).from(this));
        }
    }

    /**
     * CREATED cancels a pending restart; STOPPED cancels it, reports SIP as disconnected and, in
     * foreground, queues a fresh restart after 5000 ms.
     */
    public void onEventMainThread(SipEvent event)
    {
        Logger.logVerbose(this, "SipEvent received: %s", event.getType());
        switch (event.getType())
        {
            case CREATED:
                cancelSipRestart();
                break;
            case STOPPED:
                cancelSipRestart();
                // Calls the registration handler directly rather than through the bus, so the
                // disconnect notification and registration check are handled before the restart is
                // queued.
                onEventMainThread(new RegistrationEvent(RegistrationEvent.RegistrationState.SIP_DISCONNECTED).from(this));
                if (isInForeground())
                {
                    handler.sendMessageDelayed(handler.obtainMessage(UiEvent.CHECK_IF_SHOULD_START_SIP.ordinal()), SIP_RESTART_DELAY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only DISCONNECT_OR_ERROR matters; it is reported through the same handler as a SIP
     * disconnect, which schedules a registration check.
     */
    public void onEventMainThread(XmppStatusEvent event)
    {
        if (event.status == XmppStatusEvent.Status.DISCONNECT_OR_ERROR)
        {
            onEventMainThread(new RegistrationEvent(RegistrationEvent.RegistrationState.XMPP_DISCONNECTED).from(this));
        }
    }

    public void onEventMainThread(SecurityAuthListenerEvent event)
    {
        switch (event.authState)
        {
            // Starting auth also cancels a pending re-auth alarm so it cannot fire during the auth
            // flow.
            case SecurityAuthListenerEvent.AuthState.FIRST:
                authInProgress = true;
                cancelAlarm(createAuthIntent());
                break;
            case SecurityAuthListenerEvent.AuthState.SECOND:
                authInProgress = false;
                break;
            default:
                break;
        }
    }

    /**
     * Every bus event reaches this handler; it only logs events posted without a source, as set by
     * from(...).
     */
    public void onEventMainThread(EventBusEvent event)
    {
        if (null == event.getSourceClass())
        {
            Logger.logError(this, "EventBus event: %s, Caller not set!", event.getClass().getSimpleName());
        }
    }

    /**
     * Keeps AccountManager2's task list in step with running tasks; any exception is printed and
     * not passed back to the event bus.
     */
    public void onEventMainThread(AsyncTaskEvent event)
    {
        try
        {
            switch (event.type)
            {
                case AsyncTaskEvent.TaskState.RUNNING:
                    AccountManager2.getInstance().registerTask(event.task);
                    break;
                case AsyncTaskEvent.TaskState.FINISHED:
                    AccountManager2.unregisterTask(event.task);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers the activity unless it is already running, prunes the activity list, dumps the
     * call registry, and on a background-to-foreground switch marks the app active, cancels all
     * three alarms and starts SIP and XMPP if enabled.
     */
    private void handleActivityVisible(Activity activity)
    {
        if ((null != activity) && !AccountManager2.isActivityRunning(activity))
        {
            AccountManager2.getInstance().registerActivity(activity);
        }
        AccountManager2.getInstance().pruneFinishedActivities();
        AccountManager2.getInstance().removeStaleActivities();
        CallRegistry.getInstance().dump(this);
        if (inBackground.compareAndSet(true, false))
        {
            Logger.logInfo(this, "Setting App into Foreground!");
            AccountManager2.setActive(true);
            cancelAllAlarms();
            startVoipIfEnabled();
            startXmppIfEnabled();
        }
        // Runs on every visible event, not only on a switch, so a deferred background move waiting
        // for a call is dropped.
        waitingForCall.set(false); // we are back, so we can stop waiting for a call to end
    }

    /**
     * With an active call, the background move is deferred through waitingForCall; otherwise a
     * foreground-to-background switch marks the app inactive and schedules the end, sync-end and,
     * unless auth is in progress, re-auth alarms.
     */
    private void handleBackground()
    {
        AccountManager2.getInstance().pruneFinishedActivities();
        AccountManager2.getInstance().removeStaleActivities();
        CallRegistry.getInstance().dump(this);
        if (CallRegistry.getInstance().countActive() > 0)
        {
            waitingForCall.set(true); // wait until call is over
        }
        else
        {
            if (inBackground.compareAndSet(false, true))
            {
                Logger.logInfo(this, "Setting App into Background!");
                AccountManager2.setActive(false);

                int delay;
                if (delayedStop)
                {
                    delay = 300; // default service timeout = 5min
                }
                else
                {
                    // The resource timeout is in seconds; a value of 60 gives alarms at 60000 ms,
                    // while 0 or a negative value falls back to 300000 ms below.
                    delay = AppConfig.getInstance().getIntById(R.string.background_service_timeout);
                }
                delayedStop = false;

                Logger.logInfo(this, "Background Service Timeout: %d seconds", delay);
                // schedule the delayed end of SIP/XMPP and of the contact sync
                scheduleAlarm(createServiceEndIntent(), delay <= 0 ? 300 * 1000 : delay * 1000);
                scheduleAlarm(createSyncEndIntent(), delay <= 0 ? 300 * 1000 : delay * 1000);

                // require the security auth again after a short delay
                if (!authInProgress)
                {
                    // Re-auth comes after AUTH_REQUIRE_DELAY (5000 ms), well before the service
                    // end alarms.
                    scheduleAlarm(createAuthIntent(), AUTH_REQUIRE_DELAY);
                }
            }
        }
    }

    private PendingIntent createServiceEndIntent()
    {
        Intent intent = new Intent(ACTION_END);
        // Each of the three alarm intents has its own request code so they do not replace one
        // another; FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same code before
        // a new one is made.
        return PendingIntent.getBroadcast(getApplicationContext(), 12648763, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createSyncEndIntent()
    {
        Intent intent = new Intent(ACTION_END_SYNC);
        return PendingIntent.getBroadcast(getApplicationContext(), 12648765, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createAuthIntent()
    {
        Intent intent = new Intent(ACTION_REQUIRE_AUTH);
        return PendingIntent.getBroadcast(getApplicationContext(), 12648766, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void scheduleAlarm(PendingIntent pendingIntent, long delay)
    {
        try
        {
            // Scheduling errors are printed and swallowed, so lifecycle handling continues without
            // the alarm.
            DelayedBroadcast.sendDelayed(this, pendingIntent, delay);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void cancelAlarm(PendingIntent pendingIntent)
    {
        try
        {
            // Cancelling uses a newly built PendingIntent with the same action and request code as
            // the one scheduled.
            DelayedBroadcast.cancelDelayed(this, pendingIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From Android 13 the not-exported flag is passed so these receivers accept only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Removes every queued SIP restart, so callers can queue a single new one right after.
     */
    private void cancelSipRestart()
    {
        handler.removeMessages(UiEvent.CHECK_IF_SHOULD_START_SIP.ordinal());
    }

    private void cancelRegistrationCheck()
    {
        handler.removeMessages(UiEvent.CHECK_REGISTRATION_STATUS.ordinal());
    }

    /**
     * Cancels the end, sync-end and re-auth alarms together; called on each foreground switch and
     * in shutdown.
     */
    private void cancelAllAlarms()
    {
        cancelAlarm(createServiceEndIntent());
        cancelAlarm(createSyncEndIntent());
        cancelAlarm(createAuthIntent());
    }

    /**
     * STOP stops this service; DELAY_SERVICE_END makes the next background move wait 300 s.
     */
    public void onEventMainThread(ServiceEvent event)
    {
        Logger.logInfo(this, "ServiceEvent received: %s", event.action);
        switch (event.action)
        {
            case STOP:
                stopSelf();
                break;
            case DELAY_SERVICE_END:
                delayedStop = true;
                break;
            default:
                break;
        }
    }

    /**
     * A connection while active cancels the pending registration check and shows the notification;
     * a disconnect removes the notification and, unless a check is already queued, queues one
     * after 15000 ms, so repeated disconnects do not push the check back.
     */
    public void onEventMainThread(RegistrationEvent event)
    {
        switch (event.state)
        {
            case CONNECTED:
            case ALL_CONNECTED:
            {
                if (AccountManager2.isActive())
                {
                    cancelRegistrationCheck();
                    NotificationHelper.showRegistrationNotification(this);
                }
                break;
            }
            case SIP_DISCONNECTED:
            case XMPP_DISCONNECTED:
            case DISCONNECTED:
                if (!handler.hasMessages(UiEvent.CHECK_REGISTRATION_STATUS.ordinal()))
                {
                    NotificationHelper.cancelRegistrationNotification(this);
                    handler.sendMessageDelayed(handler.obtainMessage(UiEvent.CHECK_REGISTRATION_STATUS.ordinal()), REGISTRATION_CHECK_DELAY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts one query task per cached purchase, only when hasListItems accepts the cached list.
     */
    public void onEventMainThread(BillingPurchaseQueryEvent event)
    {
        ArrayList<InAppPurchase> items = BillingCache.getInstance().getPurchases();
        if (ValueChecks.hasListItems(items))
        {
            for (InAppPurchase inAppItem : items)
            {
                AsyncTaskExecutor.executeOnThreadPool(new PurchaseQueryTask(inAppItem));
            }
        }
    }

    public void onEventMainThread(BillingPuchaseValidationEvent event)
    {
        if (ValueChecks.hasText(event.purchaseData))
        {
            // Passes the current billing proxy, which is null before the billing service connects
            // or after it disconnects.
            AsyncTaskExecutor.executeOnThreadPool(new PurchaseValidationTask(billingService, event.purchaseData));
        }
    }

    public void onEventMainThread(QueryDatabaseLog event)
    {
        AsyncTaskExecutor.executeOnThreadPool(new LoadHistoryTask());
    }

    /**
     * A status change of any call retries a background move deferred by handleBackground;
     * compareAndSet runs it once, and it defers again if a call is still active.
     */
    public void onEventMainThread(SipCallEvent sipCallEvent)
    {
        Logger.logVerbose(this, "New SipCallEvent: %s", sipCallEvent.type);
        if (sipCallEvent.type == SipCallEvent.CallEventType.CALL_STATUS_CHANGED)
        {
            if (waitingForCall.compareAndSet(true, false))
            {
                handleBackground();
            }
        }
    }

    public void onEventMainThread(FragmentEvent event)
    {
    }

    /**
     * XMPP is started only when both the enable flag and the chat option hold.
     */
    private void startXmppIfEnabled()
    {
        if (AppConfig.getInstance().isEnableXmpp() && AppConfig.getInstance().isUseGsmDataChatOption())
        {
            Intent xmppService = new Intent(this, XmppService.class);
            startService(xmppService);
        }
    }

    /**
     * SIP is started only when both the enable flag and the call option hold; this also runs when
     * a delayed restart fires.
     */
    private void startVoipIfEnabled()
    {
        if (AppConfig.getInstance().isEnableSip() && AppConfig.getInstance().isUseGsmDataCallOption())
        {
            Intent voipService = new Intent(this, VoipService.class);
            startService(voipService);
        }
    }

    private BroadcastReceiver sipReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared as text, so a null action matches none of the branches.
            String action = intent.getAction();
            Logger.logVerbose(ActivityLifecycleService.class, "SIP BROADCAST: %s", action);
            if (ValueChecks.textEquals(action, "com.bribevik.sipstack.service.INVALID_ACCOUNT"))
            {
                Logger.logInfo(ActivityLifecycleService.class, "SIP registration failed with invalid auth data!");
                // Invalid credentials cancel any queued restart, so SIP is not retried with the
                // same account data.
                cancelSipRestart();
            }
            else if (ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_FAILED"))
            {
                if (null != intent.getExtras())
                {
                    // The status code, -1 when missing, is only logged; a failure without extras
                    // schedules nothing.
                    int statusCode = intent.getExtras().getInt("extra_sip_registration_status_code", -1);
                    Logger.logVerbose(ActivityLifecycleService.class, "SIP registration failed with statusCode: %s", statusCode);
                    if (isInForeground())
                    {
                        cancelSipRestart();
                        Logger.logInfo(ActivityLifecycleService.class, "SIP registration failed and app in foreground, start SIP restart timer!");
                        handler.sendMessageDelayed(handler.obtainMessage(UiEvent.CHECK_IF_SHOULD_START_SIP.ordinal()), SIP_RESTART_DELAY); // restart SIP after 5s
                    }
                }
            }
            else if (ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_SUCCESS"))
            {
                Logger.logVerbose(ActivityLifecycleService.class, "SIP running!");
                // A successful registration removes any restart queued by an earlier failure.
                cancelSipRestart(); // SIP registered -> cancel pending SIP restart
            }
            else if (ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_CHANGED"))
            {
                if (null != intent.getExtras())
                {
                    // A missing extra counts as disconnected and, in foreground, queues a restart.
                    boolean status = intent.getExtras().getBoolean("com.bribevik.sipstack.extra_registration_success", false);
                    Logger.logVerbose(ActivityLifecycleService.class, "SIP connection changed to status connected: %b", status);
                    if (!status)
                    {
                        if (isInForeground())
                        {
                            cancelSipRestart();
                            Logger.logInfo(ActivityLifecycleService.class, "SIP disconnected and app in foreground, start SIP restart timer!");
                            handler.sendMessageDelayed(handler.obtainMessage(UiEvent.CHECK_IF_SHOULD_START_SIP.ordinal()), SIP_RESTART_DELAY); // restart SIP after 5s
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver lifecycleReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.logVerbose(ActivityLifecycleService.class, "LIFECYCLE BROADCAST: %s", action);

            // END stops all services unless AccountManager2 reports a pending incoming invite;
            // END_SYNC stops only the contact sync; REQUIRE_AUTH marks the user unauthenticated.
            if (ValueChecks.textEquals(action, ACTION_END))
            {
                if (AccountManager2.isPending())
                {
                    Logger.logInfo(ActivityLifecycleService.class, "Not Ending SIP/XMPP because we are waiting for SIP INVITE!");
                }
                else
                {
                    Logger.logInfo(ActivityLifecycleService.class, "Ending SIP/XMPP!");
                    // The STOP event reaches this service's ServiceEvent handler, which calls
                    // stopSelf.
                    EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.STOP).from(this));
                    return;
                }
            }
            else if (ValueChecks.textEquals(action, ACTION_END_SYNC))
            {
                Logger.logInfo(ActivityLifecycleService.class, "Ending SYNC!");
                EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SYNC_CONTACTS_STOP).from(this));
            }
            else if (ValueChecks.textEquals(action, ACTION_REQUIRE_AUTH))
            {
                Logger.logInfo(ActivityLifecycleService.class, "Requiring Security Auth again!");
                AccountManager2.getInstance().setAuthenticated(false);
            }
        }
    };

    /**
     * Returns true only when a new monitor was created for a non-null VoipService; it listens for
     * connectivity, airplane mode and the vpn.connectivity action.
     */
    private boolean startConnectivityMonitor(VoipService voip)
    {
        if ((null != voip) && (null == connectivityReceiver))
        {
            connectivityReceiver = new ConnectivityReceiver(voip);
            IntentFilter inf = new IntentFilter();
            inf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            inf.addAction("vpn.connectivity");
            inf.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(connectivityReceiver, inf);

            connectivityReceiver.startMonitor();
            return true;
        }

        return false;
    }

    private void stopConnectivityMonitor()
    {
        try
        {
            if (null != connectivityReceiver)
            {
                connectivityReceiver.stopMonitor();
                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }
        catch (Exception e)
        {
            Logger.logErrorDetailed(this, e, "Can't unregister ConnectivityReceiver");
        }
    }

    private boolean isInForeground()
    {
        return !inBackground.get() && !waitingForCall.get();
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep the service alive; a
     * message that fires after the service is gone is dropped.
     */
    static final class LifecycleHandler extends Handler
    {
        final WeakReference<ActivityLifecycleService> serviceRef;

        LifecycleHandler(ActivityLifecycleService service)
        {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);
            ActivityLifecycleService service = serviceRef.get();
            if (null != service)
            {
                UiEvent event = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(ActivityLifecycleService.class, "HANDLER MESSAGE RECEIVED: %s", event);
                switch (event)
                {
                    case CHECK_IF_SHOULD_START_SIP:
                        // Foreground is checked again when the message fires, since the app may
                        // have gone to background or into a call during the delay.
                        if (service.isInForeground())
                        {
                            Logger.logInfo(ActivityLifecycleService.class, "Restarting SIP!");
                            service.cancelSipRestart();
                            service.startVoipIfEnabled();
                        }
                        break;
                    case CHECK_REGISTRATION_STATUS:
                        if (service.isInForeground())
                        {
                            // only show this notification if we are in foreground
                            NotificationHelper.showRegistrationNotification(service);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The three broadcast actions sent by the alarms and received by lifecycleReceiver.
     */
    private static final String ACTION_END = "net.vtr.softphone.ACTIVITY.LIFECYCLE.SERVICE.END";
    private static final String ACTION_END_SYNC = "net.vtr.softphone.ACTIVITY.LIFECYCLE.SERVICE.END.SYNC";
    private static final String ACTION_REQUIRE_AUTH = "net.vtr.softphone.ACTIVITY.REQUIRE.SECURITY.AUTH";
    /**
     * All delays are in milliseconds: SIP restart 5 s, re-auth 5 s, registration check 15 s, stop
     * after the last activity is destroyed 30 s.
     */
    private static final int SIP_RESTART_DELAY = 5000;
    private static final int AUTH_REQUIRE_DELAY = 5000;
    private static final int REGISTRATION_CHECK_DELAY = 15000;
    private static final int BACKGROUND_STOP_DELAY = 30000;
}
