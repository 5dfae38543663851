/*
 * Checks the group-chat screens against a device whose contacts are already synced. setUp seeds
 * the device, records one contact address as found on the XMPP server, and runs a contact sync. It
 * then waits until that address can be looked up and the sync flag has cleared. The first test
 * picks a member through the search field and checks the intent that opens the room's chat. The
 * second drives the mute range picker through the activity's handler. The third checks that the
 * message store returns only the newest message of each room.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.bribevik.sip.gui.activities.ChooseGroupChatMembersActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;

import java.util.ArrayList;

import net.vtr.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ContactsSyncTest.waitFor;

/**
 * Choosing the members of a new room among the contacts found on the XMPP server, and muting a
 * room from its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    @Before
    public void setUp() throws Exception {
        // Creates the device contacts that the sync task reads, through the helper shared with
        // ContactsSyncTest.
        ContactsSyncTest.setUpDevice();
        // Bob's number (Data row 4 of the device) was found on the XMPP server earlier.
        ArrayList<ContactAddress> jids = new ArrayList<>();
        // Saved before the sync task starts, so that the run below already sees this JID.
        jids.add(new ContactAddress(2, 4, "4930654321@localhost"));
        JidStore.saveJids(RuntimeEnvironment.getApplication(), jids);
        AsyncTaskExecutor.executeOnThreadPool(new ContactSyncTask());
        // Both conditions are needed: the address must be findable, and no sync run may still be
        // writing when the test body starts.
        assertTrue("synced", waitFor(() -> ContactStore.findAddressById(4) != null
                && !XmppConnectionState.getInstance().contactSyncRunning.get()));
    }

    @Test
    public void membersPickedForANewRoomGoToItsChat() throws Exception {
        // With the from-group-chat flag false, accepting the members must go on to
        // GroupChatActivity, as the assertions below check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseGroupChatMembersActivity.class)
                .putExtra("extra_group_chat", "team1@conference.localhost")
                .putExtra("extra_from_group_chat", false);
        Activity activity = Robolectric.buildActivity(ChooseGroupChatMembersActivity.class, intent).setup().get();

        AutoCompleteTextView search = activity.findViewById(R.id.acContacts);
        search.setText("bob");
        // The suggestions are filtered asynchronously, so the test polls until exactly one contact
        // matches the search text.
        assertTrue("suggested", waitFor(() -> search.getAdapter().getCount() == 1));
        // Null views are passed because only the position is used; position 0 is the single
        // suggestion, and it becomes the one row of the member list.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ListView members = activity.findViewById(android.R.id.list);
        assertEquals(1, members.getAdapter().getCount());

        // The menu item id is the ordinal of Page.ACCEPT_GROUP_CHAT_MEMBER, so this click is the
        // accept action.
        shadowOf(activity).clickMenuItem(Page.ACCEPT_GROUP_CHAT_MEMBER.ordinal());

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("team1@conference.localhost", chat.getStringExtra("extra_group_chat"));
        ArrayList<ContactPhone> invited = chat.getParcelableArrayListExtra("extra_members_to_invite");
        // The invited member carries the number taken from the local part of the JID saved in
        // setUp.
        assertEquals("4930654321", invited.get(0).normalizedNumber);
    }

    @Test
    public void roomIsMutedForTheRangePickedOnItsScreen() throws Exception {
        String room = "team1@conference.localhost";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class).putExtra("extra_group_chat", room);
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        // Holds the precondition, so the final assertion can only pass because of the picker.
        assertFalse(ChatUtils.isMuted(room));

        // What the mute dialog's "daily" choice asks for: the range picker, preset to now.
        activity.handler.sendEmptyMessage(UiEvent.MUTE_CHAT_PICK_RANGE.ordinal());
        // Runs the queued handler message, which shows the MuteRangeDialog fragment under its
        // class's simple name as its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ((MuteRangeDialog) activity.getFragmentManager()
                .findFragmentByTag(MuteRangeDialog.class.getSimpleName())).getDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so that the work posted by the click has run before the mute state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ChatUtils.isMuted(room));
    }

    @Test
    public void theRoomListShowsEachRoomsNewestMessage() {
        String room = "team2@conference.localhost";
        // Two rows for one room with timestamps 1000 and 2000: the store must return one entry for
        // the room, the one stamped 2000.
        GroupMessageStore.insertMessage(RuntimeEnvironment.getApplication(), roomMessage(room, "older", 1000L));
        GroupMessageStore.insertMessage(RuntimeEnvironment.getApplication(), roomMessage(room, "newer", 2000L));

        ArrayList<ChatMessage2> latest = GroupMessageStore.getLatestRoomMessages(RuntimeEnvironment.getApplication());
        assertEquals(1, latest.size());
        assertEquals("newer", latest.get(0).body);
    }

    /**
     * Builds the minimal room message. The id is derived from the text ("older-id", "newer-id"),
     * so the two inserts never share a message id.
     */
    private static ChatMessage2 roomMessage(String room, String text, long date) {
        ChatMessage2 message = new ChatMessage2();
        message.roomJid = room;
        message.body = text;
        message.messageId = text + "-id";
        message.timestamp = date;
        message.itemType = GroupMessageStore.MessageType.MESSAGE;
        return message;
    }
}
