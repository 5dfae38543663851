/*
 * Drives VoipService along the path the app uses, with ActivityLifecycleService binding and
 * starting it, and checks the REGISTER traffic, the account state and the notification that
 * PjsuaStandIn and the app produce. setUp resets PjsuaStandIn, writes the SIP account settings and
 * subscribes the test to EventBus. onEvent queues each RegistrationEvent, and awaitEvent pumps the
 * main looper until one arrives. tearDown stops SIP only while PjsuaStandIn still reports the
 * stack started. It then destroys the lifecycle service and unsubscribes, so a test that failed
 * midway leaves nothing running for the next one.
 */
package com.bribevik.sipstack.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bribevik.sip.service.ActivityLifecycleService;
import com.bribevik.utils.events.RegistrationEvent;
import com.bribevik.utils.events.ServiceEvent;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.PjsuaStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * VoipService started as the app starts it (by ActivityLifecycleService) registers the SIP account
 * from the settings on the pjsua stand-in, which plays the registrar; the registration notification
 * tells the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {
    /**
     * A blocking queue lets onEvent add from whatever thread posts the event while awaitEvent
     * polls it, and events come out in the order they arrived.
     */
    private final BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
    private Context context;
    /**
     * Set by startVoipService; tearDown destroys it only when a test got that far.
     */
    private ServiceController<ActivityLifecycleService> lifecycle;

    /**
     * Receives RegistrationEvents once setUp has registered this instance on EventBus. It only
     * queues them, so the checks run on the test thread.
     */
    public void onEvent(RegistrationEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Reset first, so the checks on account and request index 0 below concern this test's
        // traffic.
        PjsuaStandIn.reset();
        context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        settings.setString("sip_uri_scheme", "sip");
        settings.setString("sip_username", "alice");
        settings.setString("sip_password", "secret");
        settings.setString("sip_server", "127.0.0.1");
        settings.setString("network_transport_type", "UDP");
        settings.setString("reg_timeout", "600");
        settings.setBoolean("account_active", true);
        AppConfig.getInstance().setAccountCreated(true);
        // Subscribes onEvent; tearDown must unregister it, or the bus keeps this test instance.
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDown() throws InterruptedException {
        // A test that failed before stopping SIP still sends SIP_STOP here, so the stack is down
        // before the next test resets PjsuaStandIn.
        if (PjsuaStandIn.isStarted()) {
            stopVoipService();
        }
        // Null when a test failed before startVoipService built the lifecycle service.
        if (lifecycle != null) {
            lifecycle.destroy();
        }
        EventBus.getInstance().unregister(this);
    }

    @Test
    public void startRegistersTheAccountAndStopUnregistersIt() throws Exception {
        // SIP alone: with XMPP off the SIP registration makes the app ready
        AppConfig.getInstance().setBooleanById(R.bool.enable_xmpp, false);
        startVoipService();

        // Takes the first event queued after the start. A registration that never reports fails
        // here after about five seconds (500 rounds of 10 ms).
        RegistrationEvent event = awaitEvent();
        assertEquals(RegistrationEvent.Status.SUCCESS, event.status);
        assertEquals(RegistrationEvent.RegistrationState.CONNECTED, event.state);
        assertTrue(PjsuaStandIn.isRegistered(0));
        assertTrue(PjsuaStandIn.getAccountUri(0).contains("sip:alice@127.0.0.1"));
        // The first REGISTER that PjsuaStandIn recorded: the registrar URI with transport and lr,
        // then the expiry taken from reg_timeout.
        assertEquals("sip:127.0.0.1;transport=udp;lr expires=600", PjsuaStandIn.getRegisterRequests().get(0));
        assertTrue(AccountManager2.isSipLoggedIn());
        Notification notice = registrationNotification();
        assertEquals(context.getString(R.string.notification_connection_success_msg),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Stopping must unregister: the last REGISTER carries expires=0, no account is left and
        // the stack is stopped.
        stopVoipService();
        List<String> requests = PjsuaStandIn.getRegisterRequests();
        assertTrue(requests.get(requests.size() - 1).endsWith("expires=0"));
        assertTrue(PjsuaStandIn.getAccountIds().isEmpty());
        assertFalse(PjsuaStandIn.isStarted());
    }

    @Test
    public void forbiddenRegistrationReportsTheFailureWithItsCode() throws Exception {
        // Makes the registrar answer 403 (Forbidden), so the event must carry FAILED with that
        // code.
        PjsuaStandIn.setRegistrationResponse(403);
        startVoipService();

        RegistrationEvent event = awaitEvent();
        assertEquals(RegistrationEvent.Status.FAILED, event.status);
        assertEquals(403, event.statusCode);
        assertEquals(RegistrationEvent.RegistrationState.SIP_DISCONNECTED, event.state);
        assertFalse(PjsuaStandIn.isRegistered(0));
        assertFalse(AccountManager2.isSipLoggedIn());
        // the lifecycle service shows the failure 15 s after its start (XMPP, on, isn't connected either)
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Notification notice = registrationNotification();
        assertEquals(context.getString(R.string.notification_connection_error_title),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.notification_connection_error_msg_xmpp_and_sip),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Reads the notification posted under that fixed id from the shadow NotificationManager. A
     * missing notification fails the test instead of returning null.
     */
    private Notification registrationNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = Shadows.shadowOf(manager).getNotification(6516516);
        assertNotNull("no registration notification", notice);
        return notice;
    }

    /**
     * As the app starts SIP: ActivityLifecycleService binds VoipService (which creates it) and, once
     * in the foreground, starts it (startVoipIfEnabled), which Android answers with onStartCommand.
     */
    private void startVoipService() {
        // The same intent builds VoipService and answers bindService, so the lifecycle service's
        // bind reaches this instance's binder rather than a new service.
        Intent voip = new Intent(context, VoipService.class);
        ServiceController<VoipService> voipService = Robolectric.buildService(VoipService.class, voip).create();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(voip,
                new ComponentName(context, VoipService.class), voipService.get().onBind(voip));
        lifecycle = Robolectric.buildService(ActivityLifecycleService.class).create();
        Intent started;
        // Skips the other services the lifecycle service started until VoipService's start intent
        // appears. Running out of started intents fails the test.
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(started);
        } while (!VoipService.class.getName().equals(started.getComponent().getClassName()));
        // Delivers onStartCommand with flags 0 and startId 1, answering the start request found
        // above.
        voipService.startCommand(0, 1);
    }

    /** As the app stops SIP: a SIP_STOP service event on the bus. */
    private void stopVoipService() throws InterruptedException {
        // The stop completes asynchronously. The loop pumps the main looper for up to about five
        // seconds until PjsuaStandIn no longer reports the stack started, then awaitIdle(2000) is
        // called.
        EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_STOP));
        for (int i = 0; i < 500 && PjsuaStandIn.isStarted(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        PjsuaStandIn.awaitIdle(2000);
    }

    private RegistrationEvent awaitEvent() throws InterruptedException {
        // Each round first runs what is posted to the main looper, since the event may be posted
        // from queued main-thread work. After 500 rounds of 10 ms, about five seconds, it gives up
        // with an AssertionError.
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            RegistrationEvent event = events.poll();
            if (event != null) {
                return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no RegistrationEvent");
    }
}
