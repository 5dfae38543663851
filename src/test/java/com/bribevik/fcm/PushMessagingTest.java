package com.bribevik.fcm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bribevik.gcm.GcmKeepAliveBroadcastReceiver;
import com.bribevik.sip.MainApplication;
import com.bribevik.sip.StartActivity;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.MoreTabActivity;
import com.bribevik.sip.service.ActivityLifecycleService;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.xmpp.service.XmppService;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.pjsip.pjsua.PjsuaStandIn;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import push.PushServer;
import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.AppTestState;
import unnamed.ChatMessage;
import unnamed.Dialog2;
import unnamed.LogoutDialog;
import unnamed.MessageStore;
import unnamed.NotificationAction;
import unnamed.XmppTaskType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as Firebase hands them to the service, the push token on the
 * registration server, the keep-alive after boot and taps on message notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {

    private MainApplication app;
    /**
     * The service under test. setUp creates a fresh one for each test, and tests call its
     * handleIntent directly.
     */
    private FirebaseMessageListenerService service;
    /** What a test opened: closed after it, so nothing stays subscribed for the next test. */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Service controllers kept for the same reason as the activities, and handed with them to
     * AppTestState.close in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        // The shared state is reset first, and only then is onCreate run on the Robolectric
        // application, so the app's startup sees the reset state.
        AppTestState.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        service = create(FirebaseMessageListenerService.class).get();
    }

    @After
    public void tearDown() {
        AppTestState.close(activities, services);
        PjsuaStandIn.reset();
        AppTestState.reset();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup() takes the activity through create, start and resume to visible, as a launch
        // would.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        activities.add(controller);
        return controller;
    }

    private <T extends Service> ServiceController<T> create(Class<T> type) {
        // Only create() is driven, so onStartCommand never runs; tests call the service's own
        // methods such as handleIntent or onBind themselves.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller;
    }

    /** A data message as Firebase's receiver hands it over: the payload as string extras. */
    private static Intent push(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "123456789");
        // The nanoTime suffix gives every message built in a run its own id.
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        // The varargs are read as key, value pairs, so the count must be even; an odd count throws
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    /**
     * Epoch seconds shifted by the argument. For example, inSeconds(60) is one minute from now and
     * inSeconds(-5) five seconds ago; the tests use these as the "expires" value.
     */
    private static String inSeconds(long seconds) {
        return String.valueOf(System.currentTimeMillis() / 1000 + seconds);
    }

    @Test
    public void aCallWhileTheAppIsNotRunningOpensTheIncomingCall() {
        // on Wi-Fi, the setting for calls over mobile data does not apply
        AppConfig.getInstance().setBooleanById(R.bool.use_gsm_data_call, false);
        AppTestState.connect(ConnectivityManager.TYPE_WIFI);
        // The expiry lies 60 s ahead, so the call is still live and the service starts
        // StartActivity carrying the incoming-call type and the caller's SIP URI.
        service.handleIntent(push("type", "call", "sender_sip", "sip:4930100002@127.0.0.1", "expires", inSeconds(60)));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NotificationAction.INCOMING_CALL.ordinal(), started.getIntExtra("extra_notification_type", -1));
        assertEquals("sip:4930100002@127.0.0.1", started.getStringExtra("extra_incoming_call_number"));
        assertTrue(AccountManager2.isPending());
    }

    @Test
    public void anExpiredCallBecomesAMissedCall() throws Exception {
        // Expired five seconds ago: instead of starting an activity, the push must end in a
        // notification. That notification may be posted only after other work, so the test waits
        // for it.
        service.handleIntent(push("type", "call", "sender_sip", "sip:4930100002@127.0.0.1", "expires", inSeconds(-5)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anInviteAndDeletedMessagesScheduleTheirJobs() {
        service.handleIntent(push("type", "invite", "room_jid", "room1@conference.localhost", "sender_jid", "bob@localhost"));
        // With no pairs, the intent carries only "from" and the message id; the message_type extra
        // added next marks it as a deleted-messages notice, which must schedule a DATA_SYNC job.
        Intent deleted = push();
        deleted.putExtra("message_type", "deleted_messages");
        service.handleIntent(deleted);

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs are looked up by the XmppTaskType ordinal used as the job id; the invite's room_jid
        // must reach the join job's extras.
        JobInfo join = scheduler.getPendingJob(XmppTaskType.JOIN_MUC.ordinal());
        assertNotNull(join);
        assertEquals("room1@conference.localhost", join.getExtras().getString("room_jid"));
        assertNotNull(scheduler.getPendingJob(XmppTaskType.DATA_SYNC.ordinal()));
    }

    @Test
    public void aMessageIsNotifiedAndStoredAndItsNotificationOpensTheChat() throws Exception {
        // The push carries the complete chat stanza in full_message next to the summary fields
        // (sender, name, number, text).
        String stanza = "<message xmlns='jabber:client' from='bob@localhost/phone' to='alice@localhost'"
                + " id='m-1' type='chat'><body>Hello Alice</body></message>";
        service.handleIntent(push("type", "message", "sender_jid", "bob@localhost/phone", "sender_name", "Bob",
                "sender_number", "4930100002", "message", "Hello Alice", "full_message", stanza));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000);
        List<ChatMessage> stored = MessageStore.getMessages(app);
        // Exactly one message must be stored for the single push.
        assertEquals(1, stored.size());

        // the app runs (its lifecycle service and an activity): the tap opens that chat
        Intent voip = new Intent(app, VoipService.class);
        // Any bindService for VoipService's component is answered with the binder of a real
        // VoipService created here, so components started below can connect to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(voip,
                new ComponentName(app, VoipService.class), create(VoipService.class).get().onBind(voip));
        create(ActivityLifecycleService.class);
        create(XmppService.class);
        open(MoreTabActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The account manager must see running components before the tap, since the tap is tested
        // for the case where the app is running.
        assertTrue(AccountManager2.getInstance().hasRunningComponents());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // send() fires the notification's PendingIntent; the idle that follows runs the work it
        // posts.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        // Earlier starts, such as those made while MoreTabActivity was set up, are still queued,
        // so the queue is drained until the ChatActivity intent or its end.
        while (opened != null && !ChatActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(opened);
        // The push named the sender as bob@localhost/phone; the chat is opened for the bare
        // bob@localhost.
        assertEquals("bob@localhost", opened.getStringExtra("destination_number"));
    }

    @Test
    public void aNewTokenIsRegisteredAndLogoutUnregistersIt() throws Exception {
        PushServer server = new PushServer(0);
        server.start();
        // The server is stopped in finally, so a failed assertion does not leave it running into
        // later tests.
        try {
            AppConfig config = AppConfig.getInstance();
            // Push enabled and an existing account, together with the SIP credentials below, are
            // what the test expects to see registered; the registration must carry sip_username.
            config.setBooleanById(R.bool.enable_gcm, true);
            config.setBooleanById(R.bool.account_created, true);
            config.setGcmRegistrationServer(server.registrationUrl());
            AppSettings settings = AppSettings.getInstance();
            settings.setString("sip_username", "4930100001");
            settings.setString("sip_server", "127.0.0.1");
            settings.setString("sip_password", "test1234");

            Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1");
            service.handleIntent(newToken);
            // Registration finishes off the test thread; waitFor advances the main looper's clock
            // while it polls.
            waitFor(() -> server.getRegistration("fcm-token-1") != null, 5000);
            assertEquals("4930100001", server.getRegistration("fcm-token-1").username);
            // Once registered, the token must also be saved in the config under gcm_push_token.
            waitFor(() -> "fcm-token-1".equals(config.getStringById(R.string.gcm_push_token)), 5000);

            MoreTabActivity activity = open(MoreTabActivity.class).get();
            LogoutDialog logout = new LogoutDialog(activity);
            logout.dialog.show();
            ((Dialog2) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Done when the server holds no registrations and the account no longer counts as
            // created.
            waitForWithoutTime(() -> server.getRegistrations().isEmpty() && !config.isAccountCreated(), 5000);
        } finally {
            server.stop();
        }
    }

    @Test
    public void afterBootTheKeepAliveAlarmIsSetAndSendsTheHeartbeat() {
        // The boot broadcast goes to the registered receivers; idle runs them.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        Intent keepAlive = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GcmKeepAliveBroadcastReceiver.class.getName(), keepAlive.getComponent().getClassName());
        // The alarm's PendingIntent must be immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable());

        // Firing the alarm must lead to an MCS heartbeat broadcast. Other broadcasts are sent as
        // well, so every sent intent is scanned rather than only the last.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        boolean heartbeat = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            heartbeat |= "com.google.android.intent.action.MCS_HEARTBEAT".equals(sent.getAction());
        }
        assertTrue(heartbeat);
        // After the firing exactly one alarm is scheduled: neither none nor a duplicate.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    // ------------------------------------------------------------------------------------------

    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each round moves the main looper's clock 100 ms ahead, running any delayed task that
        // falls due, then sleeps 20 ms of real time so other threads can progress. After the
        // deadline the condition is asserted once more, so a condition met in the last round still
        // passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not reached in " + timeoutMs + " ms", condition.getAsBoolean());
    }

    /** Runs what is due on the main thread without moving its clock (logout exits 5 s later). */
    private static void waitForWithoutTime(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached in " + timeoutMs + " ms", condition.getAsBoolean());
    }
}
