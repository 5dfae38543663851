/*
 * Launches MainPager with an account set up and checks the tab layout, which action the floating
 * button takes on each tab, the messages badge, the options menu, and launches from chat and
 * incoming-call notifications. setUp clears the shared missed-call count and unread chat counts so
 * every badge starts empty. launch keeps the activity controller in a field so a test can later
 * send a new intent to the running screen. Robolectric only records started activities, so the
 * tests read them back with getNextStartedActivity.
 */
package com.bribevik.sip;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bribevik.sip.event.UpdateMessageOverview;
import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.DialpadActivity;
import com.bribevik.sip.gui.activities.DiscoverPublicRoomsActivity;
import com.bribevik.sip.gui.widget.viewpager.FixedTabsView;

import net.vtr.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import unnamed.AppConfig;
import unnamed.AppEvent;
import unnamed.CallLogCounter;
import unnamed.ChatMessageStore;
import unnamed.EventBus;
import unnamed.NotificationAction;
import unnamed.Page;
import unnamed.TabBadgeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's tabs, badges, floating button, menu and launch reasons (search, the
 * call log's filters and its badge: CallsLogTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainPagerTest {

    /**
     * Pager indices; in the tab strip, tab n sits at child 2n because separators lie between tabs.
     */
    private static final int CALLLOG = 0, CONTACTS = 1, MESSAGES = 2, SETTINGS = 3;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setAccountCreated(true);
        CallLogCounter.clear();
        ChatMessageStore.setCounts(new SparseIntArray());
    }

    @Test
    public void showsTheFourTabsAndTheButtonOpensDialpadOrNewChatByTab() {
        MainPager pager = launch(new Intent());
        ViewPager viewPager = pager.findViewById(R.id.viewpager);
        FixedTabsView tabs = pager.findViewById(R.id.tab_mainpager);
        View fab = pager.findViewById(R.id.fab_mainpager);

        assertEquals(4, viewPager.getAdapter().getCount());
        assertEquals(7, tabs.getChildCount()); // four tabs, three separators
        // The screen opens on the contacts tab.
        assertEquals(CONTACTS, viewPager.getCurrentItem());

        // On the contacts tab the button opens the dialpad in internal call-start mode.
        fab.performClick();
        idle(1);
        Intent dialpad = shadowOf(pager).getNextStartedActivity();
        assertEquals(DialpadActivity.class.getName(), dialpad.getComponent().getClassName());
        assertEquals("CALL_START_INTERNAL", dialpad.getStringExtra("extra_phone_type"));

        viewPager.setCurrentItem(MESSAGES, false);
        idle(1);
        fab.performClick();
        idle(1);
        assertEquals(ChatActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        viewPager.setCurrentItem(CALLLOG, false);
        idle(1);
        // The button keeps full scale on the call log tab and is scaled to 0 on the settings tab.
        assertEquals(1f, fab.getScaleX(), 0.001f);
        viewPager.setCurrentItem(SETTINGS, false);
        idle(1);
        assertEquals(0f, fab.getScaleX(), 0.001f);
    }

    @Test
    public void theMessagesBadgeShowsTheUnreadMessages() {
        MainPager pager = launch(new Intent());
        FixedTabsView tabs = pager.findViewById(R.id.tab_mainpager);

        SparseIntArray unread = new SparseIntArray();
        // Unread counts are keyed by the hash of the chat address. The badge is read with no idle
        // after the post, so the event is handled on the posting thread; it shows 3, and contacts,
        // having none, stays gone.
        unread.put("4930100002@localhost".hashCode(), 3);
        ChatMessageStore.setCounts(unread);
        EventBus.getInstance().post(new UpdateMessageOverview());

        assertEquals("3", badge(tabs, MESSAGES).getText().toString());
        assertEquals(View.GONE, badge(tabs, CONTACTS).getVisibility());
    }

    @Test
    public void menuItemsDoTheirActions() {
        MainPager pager = launch(new Intent());

        // Menu item ids are Page ordinals.
        shadowOf(pager).clickMenuItem(Page.NEW_CHAT.ordinal());
        assertEquals(ChatActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        shadowOf(pager).clickMenuItem(Page.JOIN_GROUP_CHAT.ordinal());
        assertEquals(DiscoverPublicRoomsActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        shadowOf(pager).clickMenuItem(Page.CREATE_CONTACT.ordinal());
        // Creating a contact leaves the app through an ACTION_INSERT intent.
        assertEquals(Intent.ACTION_INSERT, shadowOf(pager).getNextStartedActivity().getAction());

        shadowOf(pager).clickMenuItem(Page.NEW_GROUP_CHAT.ordinal());
        // A new group chat opens a dialog rather than an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aChatLaunchOpensTheChatOverTheMessagesTab() {
        Intent intent = new Intent();
        // The notification type is passed as an ordinal; with a destination the launch opens that
        // chat and moves to the messages tab.
        intent.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
        intent.putExtra("destination_number", "4930100002@localhost");

        MainPager pager = launch(intent);

        Intent chat = shadowOf(pager).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("4930100002@localhost", chat.getStringExtra("destination_number"));
        assertEquals(MESSAGES, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());

        // a later chat notification reaches the running screen and opens its own chat
        Intent next = new Intent(app, MainPager.class);
        next.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
        next.putExtra("destination_number", "4930100003@localhost");
        // Goes through the controller launch kept, so onNewIntent reaches the screen already
        // running.
        controller.newIntent(next);
        idle(1);
        assertEquals("4930100003@localhost", shadowOf(pager).getNextStartedActivity().getStringExtra("destination_number"));
    }

    @Test
    public void cancellingTheIncomingCallDialogClosesTheApp() {
        Intent intent = new Intent();
        // An incoming-call launch shows a dialog at once; cancelling it finishes the screen with
        // FINISH_APP's ordinal as the result code.
        intent.putExtra("extra_notification_type", NotificationAction.INCOMING_CALL.ordinal());
        intent.putExtra("extra_incoming_call_number", "4930100002");

        MainPager pager = launch(intent);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        idle(1);

        assertTrue(pager.isFinishing());
        assertEquals(AppEvent.FINISH_APP.ordinal(), shadowOf(pager).getResultCode());
    }

    /**
     * Set by launch; only the latest launch's controller is kept.
     */
    private ActivityController<MainPager> controller;

    private MainPager launch(Intent intent) {
        // Makes the intent explicit while keeping the caller's extras.
        intent.setClass(app, MainPager.class);
        controller = Robolectric.buildActivity(MainPager.class, intent).setup();
        idle(1);
        return controller.get();
    }

    private static TextView badge(FixedTabsView tabs, int tab) {
        // each tab sits in a frame with its badge; separators lie between the frames
        return (TabBadgeView) ((ViewGroup) tabs.getChildAt(tab * 2)).getChildAt(1);
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock on by the given seconds, running all work due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
