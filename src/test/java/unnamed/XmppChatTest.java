/*
 * Drives one-to-one chat end to end between the app, running XmppService under Robolectric, and a
 * second account held by a plain Smack connection acting as the chat peer. setUp logs the peer in
 * first and collects every message stanza it receives into peerInbox. It then points the app at
 * the same loopback server and waits until the app is logged in with service discovery done. Each
 * test acts on one side and then polls, through waitFor, either the peer's inbox or the app's
 * message store until the expected state shows or the wait times out.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.service.SyncContactService;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.service.XmppService;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vtr.softphone.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.XmppSessionTest.waitFor;

/**
 * One-to-one chat through the loopback server: the app (user 4930100001) and a plain Smack client
 * playing the peer (4930100002).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {
    /**
     * Bare JID of the peer account: outgoing messages are addressed to it, and stored reads the
     * conversation under it.
     */
    private static final String PEER = "4930100002@localhost";

    private final XmppSessionTest.StatusRecorder recorder = new XmppSessionTest.StatusRecorder();
    /**
     * Smack's async listener writes here from its own thread while the test thread polls; a
     * copy-on-write list lets received iterate over a snapshot without locking.
     */
    private final List<Message> peerInbox = new CopyOnWriteArrayList<>();
    private XMPPTCPConnection peer;
    private ServiceController<XmppService> service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Unlike XmppSessionTest, which skips its tests when the server is down, this fails them.
        assertTrue("loopback XMPP server not running (bash build/xmpp/server.sh start)", XmppSessionTest.serverUp());
        // the app's singletons outlive the test before: settings as on a fresh install
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        // Registered before the service starts so that no status event of the login is missed.
        EventBus.getInstance().register(recorder);

        // Plain TCP with TLS disabled, the same security mode useAccount gives the app.
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost")).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setResource("peer").build());
        // The filter passes only message stanzas, so the cast cannot fail; receipts and chat
        // states land here too and are told apart by their extensions.
        peer.addAsyncStanzaListener(stanza -> peerInbox.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        // the peer lets the app follow his presence, as the app does for others
        Roster.getInstanceFor(peer).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // connect and login block until the session is up, so the peer can receive as soon as
        // setUp goes on.
        peer.connect().login("4930100002", "test1234");

        // The resource chat-test fixes the app's full JID, which the first test addresses its
        // receipt to.
        XmppSessionTest.useAccount("4930100001", "test1234", "chat-test");
        service = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
        // Waits up to 30 seconds for both the end of service discovery and a logged-in
        // PresenceManager.
        boolean up = waitFor(() -> recorder.has(XmppStatusEvent.Status.DISCOVER_SERVICES_END)
                && PresenceManager.getInstance().isLoggedIn(), 30000);
        assertTrue("session up: " + recorder, up);
    }

    @After
    public void tearDown() throws InterruptedException {
        // service is null if the offline test failed between stopping and restarting it;
        // stopService then skips the destroy but still resets the managers.
        XmppSessionTest.stopService(service, recorder);
        EventBus.getInstance().unregister(recorder);
        // peer is still null when setUp failed before building it, since JUnit runs tearDown after
        // a failed setUp too.
        if (peer != null) peer.disconnect();
    }

    /**
     * Returns the app's stored message with exactly this body, or null. The cut-off one minute
     * past now lets messages stamped during the test count as earlier than it.
     */
    private ChatMessage stored(String body) {
        for (ChatMessage m : MessageStore.getMessagesBefore(context, PEER, System.currentTimeMillis() + 60000, 50)) {
            if (body.equals(m.body)) return m;
        }
        return null;
    }

    /**
     * Stanzas without a body, such as receipts and chat states, never match, because equals is
     * called on the expected text and is false for null.
     */
    private Message received(String body) {
        for (Message m : peerInbox) {
            if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    /** A text as the chat screen hands it to XmppManager.sendMessage. */
    private static ChatMessage outgoing(String text) {
        ChatMessage message = new ChatMessage();
        message.peerJid = PEER;
        message.body = text;
        message.timestamp = System.currentTimeMillis();
        // Starts as an unsent own text: PENDING and NOT_DELIVERED are the states the first test
        // expects to change to ACKNOWLEDGED and DELIVERED.
        message.readStatus = ChatMessage3.MessageRead.READ;
        message.deliveryResult = ChatMessage3.DeliveryResult.NOT_DELIVERED;
        message.direction = ChatMessage3.MessageDirection.MESSAGE_OUTGOING;
        message.deliveryState = ChatMessage3.MessageState.PENDING;
        return message;
    }

    @Test
    public void sentMessageArrivesOnceEscapedIsAcknowledgedAndTurnsDelivered() throws Exception {
        // The text holds <, & and double quotes, which must be escaped in the stanza XML; the
        // peer's body equals it only if they were escaped on sending and decoded on receipt.
        ChatMessage message = outgoing("1 < 2 & \"3\"");
        XmppManager.getInstance().sendMessage(message, 0);

        assertTrue("peer got the text as written", waitFor(() -> received(message.body) != null, 10000));
        Message atPeer = received(message.body);
        // The app must ask for a delivery receipt; the peer answers it below with this stanza's
        // id.
        assertNotNull(atPeer.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
        assertTrue("stored and acknowledged by the server", waitFor(() -> stored(message.body) != null
                && stored(message.body).deliveryState == ChatMessage3.MessageState.ACKNOWLEDGED, 10000));

        // Sent to the app's full JID; the receipt names the id of the stanza the peer received,
        // which is how a receipt points to its message.
        Message receipt = new Message(JidCreate.from("4930100001@localhost/chat-test"));
        receipt.addExtension(new DeliveryReceipt(atPeer.getStanzaId()));
        peer.sendStanza(receipt);
        // stored cannot give null here, because the wait above already found the message.
        assertTrue("delivered", waitFor(() -> stored(message.body).deliveryResult == ChatMessage3.DeliveryResult.DELIVERED, 10000));
    }

    @Test
    public void receivedMessageIsStoredAsIncomingUnreadAndAnsweredWithAReceipt() throws Exception {
        // Addressed to the app's bare JID with a receipt request, so the app is expected to answer
        // with a receipt.
        Message incoming = new Message(JidCreate.from("4930100001@localhost"), Message.Type.chat);
        incoming.setBody("hello from the peer");
        incoming.addExtension(new DeliveryReceiptRequest());
        peer.sendStanza(incoming);

        assertTrue("stored", waitFor(() -> stored("hello from the peer") != null, 10000));
        ChatMessage message = stored("hello from the peer");
        assertEquals(ChatMessage3.MessageDirection.MESSAGE_INCOMING, message.direction);
        assertEquals(ChatMessage3.MessageRead.UNREAD, message.readStatus);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Any notification posted through the manager counts.
        assertTrue("notified", waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        // Only a receipt naming the id of the stanza the peer sent counts, not any receipt in the
        // inbox.
        assertTrue("receipt sent back", waitFor(() -> {
            for (Message m : peerInbox) {
                DeliveryReceipt r = m.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
                if (r != null && incoming.getStanzaId().equals(r.getId())) return true;
            }
            return false;
        }, 10000));
    }

    /**
     * The peer has to be a device contact found by the contact sync and seen online before typing
     * states are shown for him.
     */
    @Test
    public void typingInTheChatShowsOnTheOtherSideAndTheOtherWay() throws Exception {
        // the peer is a device contact whose presence the app follows once the sync has found him
        ContactsSyncTest.deviceContact(ContactsSyncTest.setUpDevice(), 7, "Bob Peer", "Bob", "Peer", "+49 30 100002");
        assertTrue("roster loaded", waitFor(() -> recorder.has(XmppStatusEvent.Status.ROSTER_LOAD_END), 20000));
        // Robolectric only records the sync's start request made by the session, so the service is
        // taken from that list and run by hand.
        Robolectric.buildService(SyncContactService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The peer's accept_all subscription mode from setUp lets the app follow his presence.
        assertTrue("peer online", waitFor(() -> PresenceManager.getInstance().isOnline(PEER), 30000));

        // setup takes the activity through create, start and resume, so its views and action bar
        // exist.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra("destination_number", PEER)).setup().get();
        ((EditText) chat.findViewById(R.id.etChatText)).setText("h");
        // One typed character must make the app send a composing state; getExtension by namespace
        // is checked with instanceof before the cast.
        assertTrue("peer sees the app typing", waitFor(() -> peerInbox.stream().anyMatch(m ->
                m.getExtension(ChatStateExtension.NAMESPACE) instanceof ChatStateExtension
                        && ((ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.composing), 10000));

        // the contact sync and the chat's message load set the subtitle again as they end: let them end first
        assertTrue("settled", waitFor(AppTestState::backgroundTasksEnded, 20000));
        // A body-less message carrying only the chat state, as a client sends while typing.
        Message typing = new Message(JidCreate.from("4930100001@localhost"), Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        peer.sendStanza(typing);
        // String.valueOf turns a null subtitle into "null", so the comparison simply fails until
        // the subtitle is set.
        assertTrue("the app shows the peer typing", waitFor(() -> context.getString(R.string.ab_subtitle_message_typing)
                .equals(String.valueOf(chat.getSupportActionBar().getSubtitle())), 10000));
    }

    /**
     * Both sides write while the app is offline: the peer's message must wait on the server, and
     * the app's text must stay PENDING in the store until the next login resends it.
     */
    @Test
    public void whatWasWrittenWhileOfflineIsDeliveredAfterTheNextLogin() throws Exception {
        XmppSessionTest.stopService(service, recorder);
        service = null;
        // Cleared so the waits below see only the second session's statuses; the first session's
        // ROSTER_LOAD_END would otherwise pass at once.
        recorder.events.clear();

        Message incoming = new Message(JidCreate.from("4930100001@localhost"), Message.Type.chat);
        incoming.setBody("sent while you were away");
        peer.sendStanza(incoming);
        XmppManager.getInstance().sendMessage(outgoing("written while offline"), 0);
        assertTrue("kept pending", waitFor(() -> stored("written while offline") != null
                && stored("written while offline").deliveryState == ChatMessage3.MessageState.PENDING, 10000));

        // back online: the session runs its chain (contact sync, user search, roster sync, resend, archive)
        ContactsSyncTest.setUpDevice();
        // Assigned again so that tearDown stops this second session.
        service = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
        assertTrue("roster loaded: " + recorder, waitFor(() -> recorder.has(XmppStatusEvent.Status.ROSTER_LOAD_END), 20000));
        Robolectric.buildService(SyncContactService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        assertTrue("received after login", waitFor(() -> stored("sent while you were away") != null, 20000));
        // Needs both the arrival at the peer and the stored state ACKNOWLEDGED, so the resent copy
        // is checked on each side.
        assertTrue("resent and acknowledged", waitFor(() -> received("written while offline") != null
                && stored("written while offline").deliveryState == ChatMessage3.MessageState.ACKNOWLEDGED, 20000));
    }
}
