package com.bribevik.sipstack.service;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bribevik.utils.events.RegistrationEvent;
import com.bribevik.utils.events.ServiceEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.PjsuaStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
 * VoipService started as the app starts it registers the SIP account from the settings on the
 * pjsua stand-in, which plays the registrar.
 */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {
    private final BlockingQueue<RegistrationEvent> events = new LinkedBlockingQueue<>();
    private Context context;

    public void onEvent(RegistrationEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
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
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (PjsuaStandIn.isStarted()) {
            stopVoipService();
        }
        EventBus.getInstance().unregister(this);
    }

    @Test
    public void startRegistersTheAccountAndStopUnregistersIt() throws Exception {
        startVoipService();

        RegistrationEvent event = awaitEvent();
        assertEquals(RegistrationEvent.Status.SUCCESS, event.status);
        assertEquals(RegistrationEvent.RegistrationState.CONNECTED, event.state);
        assertTrue(PjsuaStandIn.isRegistered(0));
        assertTrue(PjsuaStandIn.getAccountUri(0).contains("sip:alice@127.0.0.1"));
        assertEquals("sip:127.0.0.1 expires=600", PjsuaStandIn.getRegisterRequests().get(0));
        assertTrue(AccountManager2.isRecording());

        stopVoipService();
        List<String> requests = PjsuaStandIn.getRegisterRequests();
        assertTrue(requests.get(requests.size() - 1).endsWith("expires=0"));
        assertTrue(PjsuaStandIn.getAccountIds().isEmpty());
        assertFalse(PjsuaStandIn.isStarted());
    }

    @Test
    public void forbiddenRegistrationReportsTheFailureWithItsCode() throws Exception {
        PjsuaStandIn.setRegistrationResponse(403);
        startVoipService();

        RegistrationEvent event = awaitEvent();
        assertEquals(RegistrationEvent.Status.FAILED, event.status);
        assertEquals(403, event.statusCode);
        assertEquals(RegistrationEvent.RegistrationState.SIP_DISCONNECTED, event.state);
        assertFalse(PjsuaStandIn.isRegistered(0));
        assertFalse(AccountManager2.isRecording());
    }

    /** As ActivityLifecycleService.startVoipIfEnabled does: startService, which Android answers with onCreate + onStartCommand. */
    private void startVoipService() {
        context.startService(new Intent(context, VoipService.class));
        Intent started;
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(started);
        } while (!VoipService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(VoipService.class, started).create().startCommand(0, 1);
    }

    /** As the app stops SIP: a SIP_STOP service event on the bus. */
    private void stopVoipService() throws InterruptedException {
        EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_STOP));
        for (int i = 0; i < 500 && PjsuaStandIn.isStarted(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        PjsuaStandIn.awaitIdle(2000);
    }

    private RegistrationEvent awaitEvent() throws InterruptedException {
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
