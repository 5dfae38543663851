/*
 * Robolectric tests of ChatActivity and of the main pager's messages tab, all working against
 * MessageStore. setUp clears the stored messages for PEER and puts an XMPP username, server and
 * device instance id into AppConfig. Storing and loading run off the main thread, so every check
 * polls with waitUntil, which runs the main looper until its condition holds or 10 s have passed.
 * Copy and delete are driven by calling MessageActionModeCallback directly with a RoboMenu and a
 * FinishingActionMode, not by long-pressing a row.
 */
package unnamed;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.ChatActivity;

import net.vtr.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat screen: send from the chat, the message list, copy and delete on a message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatUiChatTest {

    /**
     * The only partner in every test. Unread counts are looked up under PEER.hashCode().
     */
    private static final String PEER = "bob@localhost";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears what an earlier test stored for this peer, so findStored and the unread counts
        // see only this test's messages.
        MessageStore.deleteMessagesForJid(app, PEER);
        AppConfig.getInstance().setStringById(R.string.xmpp_username, "alice");
        AppConfig.getInstance().setStringById(R.string.xmpp_server, "localhost");
        AppConfig.getInstance().setStringById(R.string.google_play_instance_id, "chat-test-device");
    }

    @Test
    public void typedTextIsSentStoredAndListed() throws Exception {
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.etChatText);
        input.setText("hello bob");
        chat.findViewById(R.id.ivSend).performClick();

        // The field is cleared as soon as the message is sent, before anything is stored.
        assertEquals("", input.getText().toString());
        waitUntil(() -> findStored("hello bob") != null);
        ListView list = chat.findViewById(android.R.id.list);
        waitUntil(() -> listShows(list, "hello bob"));
    }

    @Test
    public void aChatRecreatedAfterARotationStillSendsToItsPartner() throws Exception {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Destroys the activity and creates a new one, as a rotation does; get() then returns the
        // new instance, so the send below has to use the partner the recreated activity restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ChatActivity chat = controller.get();

        ((EditText) chat.findViewById(R.id.etChatText)).setText("after turning");
        chat.findViewById(R.id.ivSend).performClick();
        waitUntil(() -> findStored("after turning") != null);
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndDeleteRemovesTheMessage() throws Exception {
        ChatMessage message = incoming("m-copy", "copy me");
        // insertMessage returns true once the message is stored.
        assertTrue(MessageStore.insertMessage(app, message));
        ChatActivity chat = openChat();

        // The callback acts on selectedMessage, so it is set before each action.
        chat.selectedMessage = message;
        ChatActivity.MessageActionModeCallback callback = chat.new MessageActionModeCallback();
        RoboMenu menu = new RoboMenu(chat);
        // Fills the menu. Items are then found under ContextAction ordinals, which serve as their
        // ids.
        assertTrue(callback.onCreateActionMode(null, menu));
        callback.onActionItemClicked(new FinishingActionMode(),
                menu.findItem(ContextAction.COPY_TO_CLIPBOARD.ordinal()));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chat.selectedMessage = message;
        callback.onActionItemClicked(new FinishingActionMode(),
                menu.findItem(ContextAction.DELETE_MESSAGE.ordinal()));
        // Deletion also runs off the main thread, so the test waits until the message is gone from
        // the store.
        waitUntil(() -> findStored("copy me") == null);
    }

    @Test
    public void messagesTabCountsTheUnreadMessageAndOpeningTheChatReadsIt() throws Exception {
        MessageStore.insertMessage(app, incoming("m-unread", "are you there?"));
        MainPager pager = Robolectric.buildActivity(MainPager.class, new Intent(app, MainPager.class)).setup().get();
        // Page 2 of the pager is the messages tab.
        ListView list = AppTestState.mainTab(pager, 2, MessagesFragment.class).getListView();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // One unread incoming message gives a counter of "1" on the conversation row.
        assertEquals("1", ((TextView) row.findViewById(R.id.unreadCounter)).getText().toString());

        // The tap opens ChatActivity for PEER; the test builds that activity itself from the
        // recorded intent.
        list.performItemClick(row, 0, 0);
        Intent chatIntent = shadowOf(pager).getNextStartedActivity();
        assertEquals(PEER, chatIntent.getStringExtra("destination_number"));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
        waitUntil(() -> MessageStore.getUnreadCounts(app).get(PEER.hashCode()) == 0);

        // a message that arrives while the chat is open is read when it closes, and both stay
        MessageStore.insertMessage(app, incoming("m-later", "still there?"));
        chat.close();
        waitUntil(() -> MessageStore.getUnreadCounts(app).get(PEER.hashCode()) == 0);
        assertNotNull(findStored("are you there?"));
        assertNotNull(findStored("still there?"));
    }

    private ChatActivity openChat() throws Exception {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Runs what the activity posts during its first second, such as loading the messages.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNotNull(chat.findViewById(R.id.etChatText));
        return chat;
    }

    /**
     * An incoming, unread message for PEER, stamped with the current time.
     */
    private ChatMessage incoming(String id, String text) {
        ChatMessage message = new ChatMessage();
        message.messageId = id;
        message.body = text;
        message.peerJid = PEER;
        message.timestamp = System.currentTimeMillis();
        message.direction = ChatMessage3.MessageDirection.MESSAGE_INCOMING;
        message.readStatus = ChatMessage3.MessageRead.UNREAD;
        return message;
    }

    private ChatMessage findStored(String text) {
        // Looks one minute ahead, so messages stamped just now are included; only the last 30
        // messages are searched.
        List<ChatMessage> stored = MessageStore.getMessagesBefore(app, PEER, System.currentTimeMillis() + 60_000, 30);
        for (ChatMessage m : stored) {
            if (text.equals(m.body)) {
                return m;
            }
        }
        return null;
    }

    private static boolean listShows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessage && text.equals(((ChatMessage) item).body)) {
                View row = list.getAdapter().getView(i, null, list);
                // The item has to be in the adapter and its row must also bind a text view.
                return row.findViewById(R.id.tvText) != null;
            }
        }
        return false;
    }

    /** Runs the main looper while background tasks work, until the condition holds (10 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Unlike the looper's idleFor, idle() here does not move the looper's clock on; only real
        // time passes between rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more run after the condition holds, so the updates that the last task posted reach
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An action mode whose finish() the callback may call. */
    static final class FinishingActionMode extends android.view.ActionMode {
        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public void finish() { }
        @Override public android.view.Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public android.view.MenuInflater getMenuInflater() { return null; }
    }
}
