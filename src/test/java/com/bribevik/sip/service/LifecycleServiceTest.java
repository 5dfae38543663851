/*
 * Robolectric tests of how ActivityLifecycleService and the app's receivers start and stop
 * VoipService, XmppService and AudioService when the activity goes to the background and back,
 * when a SIP registration fails and when the network changes. setUp resets the app's singletons
 * through AppTestState, runs MainApplication.onCreate again, turns SIP and XMPP on, lets alarms
 * fire as the looper clock passes them and subscribes the test to the event bus, so that each
 * ServiceEvent action lands in actions. What a test opens is kept in activities and services, and
 * tearDown closes it before the next reset. assertStarted drains Robolectric's queue of started
 * services, so each call sees only what started since the call before.
 */
package com.bribevik.sip.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.MoreTabActivity;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.ServiceEvent;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.pjsip.pjsua.PjsuaStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.AppTestState;
import unnamed.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app going to the background ends SIP and XMPP after background_service_timeout;
 * coming back starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleServiceTest {

    private MainApplication app;
    /**
     * Actions in the order they were posted, repeats included; the tests only ask whether one is
     * present.
     */
    private final List<ServiceEvent.Action> actions = new ArrayList<>();
    /** What a test opened: closed after it, so nothing stays subscribed for the next test. */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Order matters: startApp adds VoipService first and ActivityLifecycleService second, and the
     * first test reads the second entry by index.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Called for each ServiceEvent posted on the bus once setUp has registered this test.
     */
    public void onEvent(ServiceEvent event) {
        actions.add(event.action);
    }

    @Before
    public void setUp() {
        AppTestState.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Runs again after the reset, so the app's singletons are rebuilt on the new bus with SIP
        // and XMPP enabled below.
        app.onCreate();
        AppConfig.getInstance().setBooleanById(R.bool.enable_sip, true);
        AppConfig.getInstance().setBooleanById(R.bool.enable_xmpp, true);
        // Alarms fire on their own once the looper's clock passes their time; the background
        // timeout relies on this.
        ShadowAlarmManager.setAutoSchedule(true);
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDown() {
        // Closed while the bus registration and the stack of this test are still in place, so the
        // work that the destroy calls post still finds them.
        AppTestState.close(activities, services);
        PjsuaStandIn.reset();
        EventBus.getInstance().unregister(this);
        ShadowAlarmManager.setAutoSchedule(false);
        AppTestState.reset();
    }

    @Test
    public void theBackgroundEndsSipAndXmppAfterTheTimeoutAndTheForegroundStartsThem() {
        ActivityController<MoreTabActivity> activity = startApp();
        ServiceController<?> lifecycle = services.get(1);
        assertStarted(VoipService.class, XmppService.class);

        // away for less than the timeout, then back: nothing ends
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        activity.start().resume();
        // 300 s after coming back, STOP has still not come, so returning to the foreground
        // cancelled the pending timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertFalse(actions.contains(ServiceEvent.Action.STOP));
        assertStarted(VoipService.class, XmppService.class);

        // away for the whole timeout: SIP and XMPP end with the service
        int timeout = AppConfig.getInstance().getIntById(R.string.background_service_timeout);
        activity.pause().stop();
        // One second short of the timeout nothing stops. Two seconds later STOP has been posted;
        // with a timeout of 600, for example, there is no STOP at 599 s and there is one by 601 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(timeout - 1));
        assertFalse(actions.contains(ServiceEvent.Action.STOP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(actions.contains(ServiceEvent.Action.STOP));
        assertTrue(shadowOf(lifecycle.get()).isStoppedBySelf());

        // back in the foreground later: the activity starts the service anew, and it starts SIP and XMPP
        services.remove(lifecycle);
        lifecycle.destroy();
        assertStarted();
        activity.start().resume();
        // Robolectric only records this startService, so the test creates the service itself, and
        // its start brings up the three services.
        assertStarted(ActivityLifecycleService.class);
        services.add(Robolectric.buildService(ActivityLifecycleService.class).create());
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(VoipService.class, XmppService.class, AudioService.class);
    }

    @Test
    public void aFailedSipRegistrationInTheForegroundRestartsSipAndLosingTheNetworkStopsXmppUntilMobileDataIsBack() {
        startApp();
        assertStarted(VoipService.class);

        // A registration that failed with status 503. After 4 s nothing has started again; by 6 s
        // VoipService has, so the restart comes between those two points.
        app.sendBroadcast(new Intent("com.bribevik.sipstack.service.REGISTRATION_FAILED")
                .putExtra("extra_sip_registration_status_code", 503));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(VoipService.class);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains(ServiceEvent.Action.XMPP_STOP));

        // the network back over mobile data: XMPP, which stopped with the network, starts again
        assertStarted();
        AppTestState.connect(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(XmppService.class);
    }

    @Test
    public void withCallsAndChatOverMobileDataOffSipAndXmppStillStartOnWifi() {
        // Calls and chat over mobile data are turned off and the device is on Wi-Fi. Losing and
        // regaining the Wi-Fi must then post no SIP_STOP and start both services again.
        AppConfig.getInstance().setBooleanById(R.bool.use_gsm_data_call, false);
        AppConfig.getInstance().setBooleanById(R.bool.use_gsm_data_chat, false);
        AppTestState.connect(ConnectivityManager.TYPE_WIFI);
        startApp();
        assertStarted(VoipService.class, XmppService.class);

        // the Wi-Fi lost and found again: neither is stopped, both start
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AppTestState.connect(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions.contains(ServiceEvent.Action.SIP_STOP));
        assertStarted(VoipService.class, XmppService.class);
    }

    @Test
    public void aSentChatMessagePlaysTheOutgoingSoundThroughAudioService() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer made from now on is collected in the order it was created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Any data source reports a duration of 500 ms and prepares without delay, so the sound
        // can reach STARTED while the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        startApp();
        assertStarted(AudioService.class);
        // The start above was only recorded; building the service lets it play the sound.
        services.add(Robolectric.buildService(AudioService.class).create());

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("destination_number", "bob@localhost")).setup();
        activities.add(chat);
        ((EditText) chat.get().findViewById(R.id.etChatText)).setText("hello");
        chat.get().findViewById(R.id.ivSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first player created, the one for the outgoing sound, is the one checked.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** Binds VoipService as Android would, creates the lifecycle service and opens an activity. */
    private ActivityController<MoreTabActivity> startApp() {
        Intent voip = new Intent(app, VoipService.class);
        // Created and registered for binding before the lifecycle service is created, so a bind to
        // VoipService finds a running service.
        ServiceController<VoipService> voipService = Robolectric.buildService(VoipService.class).create();
        services.add(voipService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(voip,
                new ComponentName(app, VoipService.class), voipService.get().onBind(voip));
        ServiceController<ActivityLifecycleService> lifecycle = Robolectric.buildService(ActivityLifecycleService.class).create();
        services.add(lifecycle);
        ActivityController<MoreTabActivity> activity = Robolectric.buildActivity(MoreTabActivity.class).setup();
        activities.add(activity);
        // Runs what the services and the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The services started since the last call, as startService (and bindService) recorded them. */
    private void assertStarted(Class<?>... services) {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Each read removes the intent from Robolectric's queue, which is why each call sees only
        // what started since the last one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // the Play Store's billing bind intent names a package, not a component
            started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        // Every class given must appear; others may be there too. With no classes given the queue
        // must be empty.
        for (Class<?> service : services) {
            assertTrue(service.getSimpleName() + " not started: " + started, started.contains(service.getName()));
        }
        if (services.length == 0) {
            assertTrue("started: " + started, started.isEmpty());
        }
    }
}
