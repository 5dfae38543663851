/*
 * Exercises group chat against a real XMPP server on localhost. The app logs in as one account,
 * and plain Smack connections act as other users. setUp builds the shared state every test relies
 * on. That means a device contact matching Bob's number, Bob's connection that joins rooms he is
 * invited to, and the app's XMPP service, started with its recorder of status events. It then runs
 * the contact sync service the XMPP service asks for and waits until archive sync, contact
 * discovery and background tasks have all settled. The tests then create, join or discover rooms
 * and check the results in several places: the app's room database and caches, its screens and
 * notifications, and what the Smack peers see. tearDown stops the services and disconnects every
 * peer.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.DiscoverPublicRoomsActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;
import com.bribevik.sip.service.SyncContactService;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.service.XmppService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vtr.softphone.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.XmppSessionTest.waitFor;

/**
 * Group chat through the loopback server: the app (4930100001) and plain Smack clients playing
 * Bob (4930100002), who is a device contact, and Carol (4930100003).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private static final String BOB = "4930100002";
    private static final String CAROL = "4930100003";

    /**
     * Collects the XMPP status events the app posts, so setUp can wait for roster load and message
     * sync.
     */
    private final XmppSessionTest.StatusRecorder recorder = new XmppSessionTest.StatusRecorder();
    /**
     * Written from Smack's listener threads and read from the test thread, which is why these
     * lists are copy-on-write.
     */
    private final List<MultiUserChat> bobRooms = new CopyOnWriteArrayList<>();
    private final List<Message> bobInbox = new CopyOnWriteArrayList<>();
    /**
     * Every connection made by peer(), disconnected in tearDown.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    private Context context;
    /**
     * Controllers kept so tearDown can destroy the services this test started.
     */
    private ServiceController<SyncContactService> syncService;
    private ServiceController<XmppService> xmppService;

    private XMPPTCPConnection peer(String user) throws Exception {
        // Each peer connects to port 5222 on localhost with TLS disabled, using a fixed resource,
        // and logs in with the shared test password.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost")).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setResource("groups-peer").build());
        // the peers let the app follow their presence, as the app does for others
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        c.connect().login(user, "test1234");
        peers.add(c);
        return c;
    }

    @Before
    public void setUp() throws Exception {
        assertTrue("loopback XMPP server not running (bash build/xmpp/server.sh start)", XmppSessionTest.serverUp());
        // the app's singletons outlive the test before: settings as on a fresh install
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();

        // Bob is a device contact; the app finds him on the server by his number.
        ContentResolver resolver = ContactsSyncTest.setUpDevice();
        // This number normalizes to "+4930100002", the form bobPhone looks up.
        ContactsSyncTest.deviceContact(resolver, 7, "Bob Peer", "Bob", "Peer", "+49 30 100002");

        XMPPTCPConnection bob = peer(BOB);
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener((conn, room, inviter, reason, password, message, invitation) -> {
            // Bob joins as a user would; until the inviter has made him a member of the members-only
            // room the server refuses, and he tries again.
            room.addMessageListener(bobInbox::add);
            // Up to 20 attempts 500 ms apart give the inviter about 10 s to grant membership. An
            // interrupt ends the attempts.
            for (int attempt = 0; attempt < 20 && !room.isJoined(); attempt++) {
                try {
                    room.join(Resourcepart.from(BOB));
                    // A room is recorded only after a join succeeded, so bobIn never returns a
                    // room he failed to enter.
                    bobRooms.add(room);
                } catch (Exception e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });

        // Registered before the service starts, so no status event is missed.
        EventBus.getInstance().register(recorder);
        XmppSessionTest.useAccount("4930100001", "test1234", "group-test");
        xmppService = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
        assertTrue("session up", waitFor(() -> recorder.has(XmppStatusEvent.Status.ROSTER_LOAD_END)
                && PresenceManager.getInstance().isLoggedIn(), 20000));
        // The XMPP service requests the contact sync service, which Robolectric only records. The
        // recorded intent is used to run it.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        syncService = Robolectric.buildService(SyncContactService.class, sync).create().startCommand(0, 1);
        // The archive replays the invitations it holds, which the app joins again; once it has
        // synced, an invitation of this test can't come twice (live and from the archive).
        assertTrue("archive synced", waitFor(() -> recorder.has(XmppStatusEvent.Status.MESSAGE_SYNC_END), 60000));
        // Bob counts as found once his number resolves and an address is stored for his phone id.
        assertTrue("Bob found", waitFor(() -> bobPhone() != null && ContactStore.findAddressById(bobPhone().phoneId) != null, 30000));
        // finding Bob syncs the roster and rejoins the stored rooms again: let that end before the user acts
        assertTrue("settled", waitFor(AppTestState::backgroundTasksEnded, 20000));
    }

    private static ContactPhone bobPhone() {
        return ContactStore.getInstance().findByNumber("+" + BOB);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (syncService != null) syncService.destroy();
        // The XMPP service is stopped before the recorder is unregistered, and the peers
        // disconnect last.
        XmppSessionTest.stopService(xmppService, recorder);
        EventBus.getInstance().unregister(recorder);
        for (XMPPTCPConnection c : peers) c.disconnect();
    }

    private boolean stored(String room, String body) {
        // Looks through up to 50 of the room's messages older than one minute from now, matching
        // the body exactly.
        for (ChatMessage2 m : GroupMessageStore.getRoomMessages(context, room, System.currentTimeMillis() + 60000, 50)) {
            if (body.equals(m.body)) return true;
        }
        return false;
    }

    /** The app's room of that name; invitations left on the server by earlier runs may add others. */
    private String roomNamed(String name) {
        // Returns the first stored group whose description equals the name, or null.
        for (TimedEntry group : RoomDatabase.listGroups(context)) if (name.equals(group.description)) return group.roomJid;
        return null;
    }

    private MultiUserChat bobIn(String room) {
        // Only a room Bob is still joined to counts, so a room he has left is not returned.
        for (MultiUserChat muc : bobRooms) if (room.equals(muc.getRoom().toString()) && muc.isJoined()) return muc;
        return null;
    }

    private static boolean shows(View view, String text) {
        // Walks the view tree depth-first and is true at the first TextView whose text equals the
        // given text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static ListView listIn(View view) {
        // Returns the first ListView met depth-first, or null when the tree holds none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void createInviteTalkRenameAndLeave() throws Exception {
        CreateGroupChatTask create = new CreateGroupChatTask(null, "Team");
        AsyncTaskExecutor.executeOnThreadPool(create);
        // The task's FINISHED status means its background work and its result step have both run.
        assertTrue("created", waitFor(() -> create.getStatus() == AsyncTask.Status.FINISHED, 15000));
        String room = roomNamed("Team");
        // the app learns that it owns the room as the server reports it, before a user could pick members
        assertTrue("owner", waitFor(() -> ContactRoomCache.getInstance().getEntry(room).getSelf() != null, 15000));

        ArrayList<ContactPhone> members = new ArrayList<>();
        members.add(bobPhone());
        AsyncTaskExecutor.executeOnThreadPool(new InviteMembersTask(null, members, room));
        // Bob's listener joins only after the invitation arrives, so this waits until he is in the
        // room.
        assertTrue("bob joined", waitFor(() -> bobIn(room) != null, 15000));
        MultiUserChat bobsRoom = bobIn(room);

        bobsRoom.sendMessage("hello from bob");
        assertTrue("stored", waitFor(() -> stored(room, "hello from bob"), 15000));

        // The app answers from the room's screen.
        Intent intent = new Intent(context, GroupChatActivity.class).putExtra("extra_group_chat", room);
        Activity screen = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.etChatText)).setText("hi bob");
        screen.findViewById(R.id.ivSend).performClick();
        // A message counts only if its bare sender is the room, so Bob's other traffic is ignored.
        assertTrue("bob got it", waitFor(() -> bobInbox.stream().anyMatch(m -> "hi bob".equals(m.getBody())
                && room.equals(m.getFrom().asBareJid().toString())), 15000));

        // the room's details list the app's user and Bob
        assertTrue("both in the room", waitFor(() -> ContactRoomCache.getInstance().getEntry(room).occupants.size() == 2, 15000));
        // Menu items are identified by the Page ordinal.
        screen.onOptionsItemSelected(new RoboMenuItem(Page.GROUP_INFO.ordinal()));
        ListView details = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, details.getAdapter().getCount());
        // Bob is listed first, by his device contact name, followed by the lowercased word for
        // "me".
        assertTrue(String.valueOf(details.getAdapter().getItem(0)).startsWith("Bob Peer"));
        assertEquals(context.getString(R.string.word_me).toLowerCase(), details.getAdapter().getItem(1));

        AsyncTaskExecutor.executeOnThreadPool(new ChangeRoomConfigTask(screen, "Team 2", room));
        // The new name reaches Bob as the room's subject.
        assertTrue("renamed", waitFor(() -> "Team 2".equals(bobsRoom.getSubject()), 15000));

        // After the task, the app's room database no longer has the room.
        AsyncTaskExecutor.executeOnThreadPool(new DeleteRoomTask(screen, room, true));
        assertTrue("left", waitFor(() -> !RoomDatabase.existsGroup(context, room), 15000));
        // Bob was made an owner too, so the app leaves the room to him instead of destroying it.
        assertTrue("app gone", waitFor(() -> bobsRoom.getOccupantsCount() == 1, 15000));
    }

    @Test
    public void invitationFromAnotherUserIsJoinedAndTheRoomCanBeMuted() throws Exception {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(peers.get(0))
                .getMultiUserChat(JidCreate.entityBareFrom("bobroom" + System.currentTimeMillis() + "@conference.localhost"));
        // named as the app names the rooms it creates (the subject may reach the app after its join)
        room.create(Resourcepart.from(BOB));
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Bob's room");
        room.sendConfigurationForm(form);
        // The app's account is invited; the app is expected to join on its own.
        room.invite(JidCreate.entityBareFrom("4930100001@localhost"), "");
        String roomJid = room.getRoom().toString();
        assertTrue("joined", waitFor(() -> RoomDatabase.existsGroup(context, roomJid)
                && ContactRoomCache.getInstance().containsEntry(roomJid), 20000));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertTrue("invitation shown", waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
        // The first notification's text names the room by the name set in its configuration.
        assertEquals("Invitation to Bob's room", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the messages tab lists the room under its name
        MainPager pager = Robolectric.buildActivity(MainPager.class, new Intent(context, MainPager.class)).setup().get();
        // Tab index 2 is the messages tab, and its rows are searched for the room name.
        ListView tab = AppTestState.mainTab(pager, 2, MessagesFragment.class).getListView();
        assertTrue("listed", waitFor(() -> {
            for (int i = 0; i < tab.getAdapter().getCount(); i++) {
                if (shows(tab.getAdapter().getView(i, null, tab), "Bob's room")) return true;
            }
            return false;
        }, 10000));

        // a message in the room is notified, unless the room is muted
        notifications.cancelAll();
        room.sendMessage("one");
        assertTrue("message shown", waitFor(() -> stored(roomJid, "one")
                && !shadowOf(notifications).getAllNotifications().isEmpty(), 15000));
        notifications.cancelAll();
        // muted for an hour from the room's screen: the mute dialog lists its seven choices
        GroupChatActivity screen = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent(context, GroupChatActivity.class).putExtra("extra_group_chat", roomJid)).setup().get();
        shadowOf(screen).clickMenuItem(Page.CHAT_MUTE.ordinal());
        ListView choices = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The mute dialog offers seven choices; the first, "One hour", is picked.
        assertEquals(7, choices.getAdapter().getCount());
        assertEquals("One hour", choices.getAdapter().getItem(0).toString());
        shadowOf(choices).performItemClick(0);
        // The status text has the form "Muted until", then a two-digit day, a month word, and
        // hours and minutes.
        assertTrue("muted label shows the time", ChatUtils.getMuteStatusText(context, roomJid).matches("Muted until \\d\\d \\w+ \\d\\d:\\d\\d"));
        room.sendMessage("two");
        assertTrue("stored", waitFor(() -> stored(roomJid, "two"), 15000));
        // A condition that is never true turns waitFor into a one-second pause that keeps idling
        // the main looper. A late notification would have time to appear before the check below.
        waitFor(() -> false, 1000);
        assertTrue("muted", shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private static int roomPosition(ListView list, String roomJid) {
        PublicRoomsAdapter adapter = (PublicRoomsAdapter) list.getAdapter();
        // A null adapter, before the screen has loaded, gives -1 like a missing room.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getRoom(i) != null && roomJid.equals(adapter.getRoom(i).getJid().toString())) return i;
        }
        return -1;
    }

    @Test
    public void publicRoomOfAnotherUserIsDiscoveredAndJoined() throws Exception {
        // A separate connection plays Carol, so the room's owner is someone the app has never met.
        MultiUserChat lobby = MultiUserChatManager.getInstanceFor(peer(CAROL))
                .getMultiUserChat(JidCreate.entityBareFrom("lobby" + System.currentTimeMillis() + "@conference.localhost"));
        lobby.create(Resourcepart.from(CAROL));
        Form form = lobby.getConfigurationForm().createAnswerForm();
        // The room is public and persistent, so the app's discovery can find it and it does not
        // disappear when empty.
        form.setAnswer("muc#roomconfig_publicroom", true);
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_roomname", "Lobby");
        lobby.sendConfigurationForm(form);
        String roomJid = lobby.getRoom().toString();

        // The room cache is emptied so the discovery screen starts from an empty room cache.
        ContactRoomCache.getInstance().rooms.clear();
        Activity discover = Robolectric.buildActivity(DiscoverPublicRoomsActivity.class).setup().get();
        ListView list = discover.findViewById(android.R.id.list);
        assertTrue("listed", waitFor(() -> roomPosition(list, roomJid) >= 0, 15000));

        shadowOf(list).performItemClick(roomPosition(list, roomJid));
        assertTrue("joined", waitFor(() -> RoomDatabase.existsGroup(context, roomJid), 15000));
        // the join result opens the room's chat (invitations left by earlier runs may open others)
        assertTrue("chat opened", waitFor(() -> {
            // Each call removes one started intent, so earlier intents for other rooms are skipped
            // until this room's chat appears or time runs out.
            Intent chat = shadowOf(discover).getNextStartedActivity();
            return chat != null && GroupChatActivity.class.getName().equals(chat.getComponent().getClassName())
                    && roomJid.equals(chat.getStringExtra("extra_group_chat"));
        }, 15000));
        // Two occupants means Carol and the app.
        assertTrue("app in the room", waitFor(() -> lobby.getOccupantsCount() == 2, 10000));
    }
}
