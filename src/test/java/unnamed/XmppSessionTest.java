package unnamed;

import android.content.Context;
import android.os.Looper;

import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.service.XmppService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The XMPP session against the loopback server of build/xmpp/server.sh (skipped when it is not up):
 * XmppService logs in, discovers the MUC and search services, and disconnects when stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppSessionTest {

    /** Records the session steps the app reports on the bus. */
    public static class StatusRecorder {
        public final List<XmppStatusEvent> events = new ArrayList<>();

        public void onEventMainThread(XmppStatusEvent event) {
            events.add(event);
        }

        boolean has(XmppStatusEvent.Status status) {
            for (XmppStatusEvent e : events) {
                if (e.status == status) return true;
            }
            return false;
        }
    }

    static boolean serverUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 5222), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Points the app's XMPP settings at the loopback server, as provisioning would. */
    static void useAccount(String user, String password, String resource) {
        AppConfig config = AppConfig.getInstance();
        config.setXmppServer("localhost");
        config.setStringById(R.string.xmpp_port, "5222");
        config.setStringById(R.string.xmpp_security_mode, "disabled");
        config.setStringById(R.string.xmpp_ping_interval, "30");
        config.setXmppUsername(user);
        config.setXmppPassword(password);
        config.setXmppResource(resource);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private final StatusRecorder recorder = new StatusRecorder();

    @Before
    public void setUp() {
        Assume.assumeTrue("loopback XMPP server not running (bash build/xmpp/server.sh start)", serverUp());
        EventBus.getInstance().register(recorder);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(recorder);
        PresenceManager.getInstance().disconnect();
    }

    @Test
    public void serviceLogsInDiscoversServicesAndDisconnectsOnStop() throws Exception {
        useAccount("4930100001", "test1234", "session-test");
        ServiceController<XmppService> service = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);

        assertTrue("session up", waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCOVER_SERVICES_END)
                && AccountManager2.getInstance().getIsRegistered(), 20000));
        assertTrue(PresenceManager.getInstance().isLoggedIn());
        AppConfig config = AppConfig.getInstance();
        assertEquals("localhost", config.getXmppServer());
        assertEquals("conference.localhost", config.getMucServer());
        assertEquals("search.localhost", config.getSearchServer());
        // the search service answers the app's own field with the user named by that number
        assertEquals("4930100002@localhost", String.valueOf(PresenceManager.getInstance()
                .searchByNumbers(java.util.Collections.singletonList("+4930100002"))
                .get("+4930100002").getRows().get(0).getValues("jid").get(0)));

        service.destroy();
        assertTrue("disconnected", waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCONNECT_OR_ERROR)
                && PresenceManager.getInstance().connection == null, 10000));
        assertTrue(!AccountManager2.getInstance().getIsRegistered());
    }

    @Test
    public void wrongPasswordReportsTheLoginError() throws Exception {
        useAccount("4930100001", "not-the-password", "session-test");
        Robolectric.buildService(XmppService.class).create().startCommand(0, 1);

        assertTrue(waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCONNECT_OR_ERROR), 20000));
        XmppStatusEvent error = null;
        for (XmppStatusEvent e : recorder.events) {
            if (e.status == XmppStatusEvent.Status.DISCONNECT_OR_ERROR) error = e;
        }
        assertNotNull(error.cause);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.wizard_xmpp_error_auth), error.cause.getErrorMessage(context));
        assertTrue(!PresenceManager.getInstance().isLoggedIn());
    }
}
