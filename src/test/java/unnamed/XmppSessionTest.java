/*
 * Covers the app's XMPP session itself and supplies the helpers XmppChatTest reuses. Each test
 * sets an account, starts XmppService, and polls the statuses the app posts on the bus, together
 * with the state of PresenceManager, AccountManager2 and the stores, until the expected outcome
 * shows. Polling goes through waitFor, which also advances Robolectric's main looper, so that
 * delayed main-thread work runs while the test waits. Teardown destroys the service and waits
 * until the connection is gone and the shared background pool is empty, so that no task of one
 * test reaches the next.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bribevik.sip.service.SyncContactService;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.service.XmppService;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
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
        /**
         * Kept in arrival order; a test clears it to watch a fresh session only.
         */
        public final List<XmppStatusEvent> events = new ArrayList<>();

        public void onEventMainThread(XmppStatusEvent event) {
            events.add(event);
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            // Statuses joined by spaces, used in assertion messages to show how far the session
            // got.
            for (XmppStatusEvent e : events) b.append(e.status).append(' ');
            return b.toString();
        }

        /**
         * True once any event with this status has arrived, including events of an earlier session
         * unless the list was cleared.
         */
        boolean has(XmppStatusEvent.Status status) {
            for (XmppStatusEvent e : events) {
                if (e.status == status) return true;
            }
            return false;
        }
    }

    /**
     * A TCP connect with a half-second timeout; any failure, refused or timed out, counts as no
     * server, and try-with-resources closes the probe socket.
     */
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
        // Port, security mode and ping interval are stored as strings under resource-id keys.
        config.setStringById(R.string.xmpp_port, "5222");
        config.setStringById(R.string.xmpp_security_mode, "disabled");
        config.setStringById(R.string.xmpp_ping_interval, "30");
        config.setXmppUsername(user);
        config.setXmppPassword(password);
        config.setXmppResource(resource);
    }

    /**
     * Each round lets the main looper run 50 ms of queued and delayed work, checks, and then
     * sleeps 50 ms of real time. The wait ends false once millis of wall-clock time have passed;
     * with millis 0 the condition is never checked.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // the app's delayed main-thread work (e.g. the roster-loaded notice) runs as time passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            // idleFor only moves Robolectric's clock; the real sleep gives network and pool
            // threads time to progress.
            Thread.sleep(50);
        }
        return false;
    }

    private final StatusRecorder recorder = new StatusRecorder();
    private ServiceController<XmppService> service;

    /** Starts XmppService as Android does when the app starts or the settings change. */
    void startService() {
        service = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
    }

    /** Stops the service and waits for the session to close, so the next test starts anew. */
    static void stopService(ServiceController<XmppService> service, StatusRecorder recorder) throws InterruptedException {
        // Null when no service was started or a test already destroyed it; the managers are still
        // reset below.
        if (service != null) {
            service.destroy();
            // The result is ignored, so teardown goes on even if no disconnect shows within 10
            // seconds.
            waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCONNECT_OR_ERROR) && PresenceManager.getInstance().connection == null, 10000);
        }
        XmppManager.getInstance().destroy();
        PresenceManager.getInstance().disconnect();
        // let the session's last background tasks finish and deliver their events
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTaskExecutor.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 30000);
        // A condition that never holds makes a fixed 300 ms pause that still runs the main looper,
        // delivering whatever the last tasks posted.
        waitFor(() -> false, 300);
    }

    @Before
    public void setUp() {
        // Assume skips the tests instead of failing them when the server is down.
        Assume.assumeTrue("loopback XMPP server not running (bash build/xmpp/server.sh start)", serverUp());
        // the app's singletons outlive the test before: settings as on a fresh install
        AppTestState.reset();
        EventBus.getInstance().register(recorder);
    }

    @After
    public void tearDown() throws InterruptedException {
        stopService(service, recorder);
        EventBus.getInstance().unregister(recorder);
    }

    /**
     * Besides login, checks that discovery stored the MUC and search hosts and that a search by
     * phone number finds the peer account. It then checks that destroying the service disconnects
     * and clears the registration.
     */
    @Test
    public void serviceLogsInDiscoversServicesAndDisconnectsOnStop() throws Exception {
        useAccount("4930100001", "test1234", "session-test");
        startService();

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

        // Destroyed here so the disconnect can be asserted; nulling the field keeps tearDown from
        // destroying it a second time.
        service.destroy();
        service = null;
        boolean disconnected = waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCONNECT_OR_ERROR)
                && PresenceManager.getInstance().connection == null, 10000);
        assertTrue("disconnected: " + recorder + PresenceManager.getInstance().connection, disconnected);
        assertTrue(!AccountManager2.getInstance().getIsRegistered());
    }

    @Test
    public void findsAppUsersAmongDeviceContactsSubscribesAndStoresTheirJidsAndVCards() throws Exception {
        // Ann and Bob are no users of the server; Carol is (user 4930100003).
        ContentResolver resolver = ContactsSyncTest.setUpDevice();
        ContactsSyncTest.deviceContact(resolver, 3, "Carol Test", "Carol", "Test", "+49 30 100003");
        useAccount("4930100001", "test1234", "search-test");
        startService();

        boolean rosterLoaded = waitFor(() -> recorder.has(XmppStatusEvent.Status.ROSTER_LOAD_END), 20000);
        assertTrue("roster loaded: " + recorder, rosterLoaded);
        // the session asked Android to start the contact sync, which then starts the user search
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Confirms that the next started service is the contact sync, so that running it by hand
        // does what Android would.
        assertEquals(SyncContactService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(SyncContactService.class, sync).create().startCommand(0, 1);

        String carol = "4930100003@localhost";
        Context context = RuntimeEnvironment.getApplication();
        // All three must hold together: the JID stored, the subscription made and the vCard
        // stored.
        boolean found = waitFor(() -> JidStore.getJidMap(context).containsKey(carol)
                && PresenceManager.getInstance().isSubscribed(carol)
                && RosterVCardStore.loadVCardMap(context).containsKey(carol), 20000);
        assertTrue("Carol found, subscribed, her JID and vCard stored: " + JidStore.getJidMap(context).keySet()
                + PresenceManager.getInstance().isSubscribed(carol) + RosterVCardStore.loadVCardMap(context).keySet() + recorder, found);
        // Exactly one stored JID: the contacts without a server account must not be kept.
        assertEquals(1, JidStore.getJidMap(context).size());
        // Waits for the session's chain to end so that tearDown does not cut it short.
        assertTrue("session chain ended", waitFor(() -> recorder.has(XmppStatusEvent.Status.MESSAGE_SYNC_END), 20000));
    }

    @Test
    public void wrongPasswordReportsTheLoginError() throws Exception {
        useAccount("4930100001", "not-the-password", "session-test");
        startService();

        assertTrue(waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCONNECT_OR_ERROR), 20000));
        XmppStatusEvent error = null;
        // Keeps the last error event in case more than one arrives.
        for (XmppStatusEvent e : recorder.events) {
            if (e.status == XmppStatusEvent.Status.DISCONNECT_OR_ERROR) error = e;
        }
        assertNotNull(error.cause);
        Context context = RuntimeEnvironment.getApplication();
        // The cause must map to the authentication error text, not to some other connection error.
        assertEquals(context.getString(R.string.wizard_xmpp_error_auth), error.cause.getErrorMessage(context));
        assertTrue(!PresenceManager.getInstance().isLoggedIn());
    }
}
