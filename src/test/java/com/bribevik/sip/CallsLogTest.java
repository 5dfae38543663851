/*
 * Seeds the call history with three finished calls through the same background task the app uses,
 * then opens the main screen on the call log tab and checks its day grouping, filters, search,
 * missed-call badge, single delete and confirmed clear. Log work runs on a background thread pool
 * and reaches the list through the main looper, so each check after an action polls with await,
 * which idles the looper between tries. launch also starts the activity lifecycle service and
 * binds VoipService by hand, because the log reloads through that service. setUp resets the shared
 * missed-call count so counts from earlier tests do not leak in.
 */
package com.bribevik.sip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.widget.viewpager.FixedTabsView;
import com.bribevik.sip.service.ActivityLifecycleService;
import com.bribevik.sipstack.service.VoipService;

import net.vtr.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AppConfig;
import unnamed.AppTestState;
import unnamed.AsyncTaskExecutor;
import unnamed.CallHistoryDao;
import unnamed.CallLogAdapter;
import unnamed.CallLogCounter;
import unnamed.CallLogTask;
import unnamed.CallerInfo;
import unnamed.LogsFragment;
import unnamed.MessageRecord;
import unnamed.Page;
import unnamed.UiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls written to the call log show in the call log tab under their day; filters,
 * search, delete, clear and the missed-call badge.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

    /**
     * Tab indices in the view pager; badge also uses CALLLOG, since each tab frame is followed by
     * a separator and tab n is child 2n.
     */
    private static final int CALLLOG = 0, CONTACTS = 1;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The account flag and the missed-call count are process-wide, so each test sets them
        // afresh before any activity starts.
        AppConfig.getInstance().setAccountCreated(true);
        CallLogCounter.clear();
    }

    @Test
    public void theCallLogTabListsFiltersSearchesDeletesAndClearsTheCalls() {
        // as CallScreenActivity.saveCallLog writes them: 1 outgoing, 2 answered incoming, 3 missed
        logCall(1, "sip:4930100001@127.0.0.1", 65);
        logCall(2, "sip:4930100002@127.0.0.1", 12);
        // A duration of 0 s with mode 3 is the missed call, the only one that makes the missed
        // count 1 below.
        logCall(3, "sip:4930100003@127.0.0.1", 0);

        MainPager pager = launch();
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(CALLLOG);
        LogsFragment logs = logsFragment(pager);
        // Four rows are one day header plus the three calls; the adapter fills asynchronously, so
        // the test waits rather than asserting at once.
        await(() -> logs.adapter.getCount() == 4);

        // one day section, then the calls, newest first
        CallLogAdapter adapter = logs.adapter;
        ListView list = logs.getListView();
        // Row 0 is the section header, which has no entry; its view is a bare TextView showing
        // today, because all three calls were written moments ago.
        assertNull(adapter.getEntry(0));
        assertEquals(UiUtils.formatDayMonthName(System.currentTimeMillis()),
                ((TextView) adapter.getView(0, null, list)).getText().toString());
        // Newest first: the missed call, logged last, is row 1 and the outgoing call, logged
        // first, is row 3; the pause in logCall keeps their timestamps apart so this order is
        // fixed.
        assertTrue(adapter.getEntry(1).isMissed());
        assertTrue(adapter.getEntry(2).isIncoming());
        assertTrue(adapter.getEntry(3).isOutgoing());
        View row = adapter.getView(3, null, list);
        // The name field may format the number, so only its digits are compared.
        assertEquals("4930100001", text(row, R.id.tvName).replaceAll("[^0-9]", ""));
        assertTrue(text(row, R.id.tvTime).startsWith(app.getString(R.string.calllog_date_prefix) + " "));
        // 65 s goes through the same formatter the row uses, so the check does not depend on the
        // duration format.
        assertEquals(UiUtils.formatDuration(65), text(row, R.id.tvDuration));

        // the missed call is counted on the tab badge
        assertEquals(1, CallLogCounter.getMissedCount());
        assertEquals("1", badge(pager).getText().toString());

        // each filter shows its subset
        shadowOf(pager).clickMenuItem(Page.FILTER_LOGS_MISSED.ordinal());
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getEntry(1).isMissed());
        shadowOf(pager).clickMenuItem(Page.FILTER_LOGS_INCOMING.ordinal());
        assertTrue(adapter.getCount() == 2 && adapter.getEntry(1).isIncoming());
        shadowOf(pager).clickMenuItem(Page.FILTER_LOGS_OUTGOING.ordinal());
        assertTrue(adapter.getCount() == 2 && adapter.getEntry(1).isOutgoing());
        shadowOf(pager).clickMenuItem(Page.FILTER_LOGS_ALL.ordinal());
        assertEquals(4, adapter.getCount());

        // search narrows the list
        MenuItem search = ((Toolbar) pager.findViewById(R.id.toolbar)).getMenu().findItem(Page.SEARCH_CONTACT.ordinal());
        // Expanding the search action view exposes its etSearch field; setting the text filters
        // the list, and idle lets the filter run before counting.
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.etSearch)).setText("4930100002");
        idle();
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getEntry(1).isIncoming());
        // Collapsing and emptying the search field brings back all four rows.
        search.collapseActionView();
        ((EditText) search.getActionView().findViewById(R.id.etSearch)).setText("");
        idle();
        assertEquals(4, adapter.getCount());

        // leaving the tab marks the log seen, and the badge goes
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(CONTACTS);
        await(() -> CallLogCounter.getMissedCount() == 0 && badge(pager).getVisibility() != View.VISIBLE);
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(CALLLOG);
        idle();

        // a long click selects an entry; delete removes it
        MessageRecord outgoing = adapter.getEntry(3);
        // A long click on row 3 puts the fragment in selection mode; getItem confirms the outgoing
        // call is the selected one before delete runs.
        logs.onItemLongClick(list, adapter.getView(3, null, list), 3, 3);
        assertEquals(outgoing, logs.getItem(3));
        // The delete action sits in the contextual action bar and is found by its title or content
        // description.
        clickActionItem(pager, app.getString(R.string.ab_action_delete_log));
        await(() -> adapter.getCount() == 3);
        // The header stays, so three rows remain; the store keeps the other two calls.
        assertEquals(2, CallHistoryDao.loadRecords(app).size());

        // clear asks first: Cancel keeps the log, OK empties it
        shadowOf(pager).clickMenuItem(Page.DELETE_ALL_LOGS.ordinal());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // Waiting for background tasks first means the store count below reflects any work the
        // Cancel set off.
        await(AppTestState::backgroundTasksEnded);
        idle();
        assertEquals(2, CallHistoryDao.loadRecords(app).size());
        shadowOf(pager).clickMenuItem(Page.DELETE_ALL_LOGS.ordinal());
        // button1 is the positive button; once the log is empty the header goes too, leaving 0
        // rows and the no-history label.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(() -> adapter.getCount() == 0);
        assertTrue(CallHistoryDao.loadRecords(app).isEmpty());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.tvLogsNoHistory).getVisibility());
    }

    /** One call after the other, as calls end; each row is dated when it is written. */
    private void logCall(int callMode, String remoteUri, int seconds) {
        // Counting rows first lets the wait below detect this one new row whatever the store held
        // before.
        int rows = CallHistoryDao.loadRecords(app).size();
        CallerInfo caller = CallerInfo.lookup(app, remoteUri);
        // Runs the log task on the app's thread pool exactly as a finished call would, with the
        // caller's display number as the stored number.
        AsyncTaskExecutor.executeOnThreadPool(new CallLogTask(callMode, caller, caller.displayNumber, seconds), new Void[0]);
        await(() -> CallHistoryDao.loadRecords(app).size() == rows + 1);
        try {
            // The 5 ms pause gives each row its own timestamp, so the newest-first order checked
            // later is fixed.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private MainPager launch() {
        // setup drives the activity through create, start, resume and visible.
        MainPager pager = Robolectric.buildActivity(MainPager.class, new Intent(app, MainPager.class)).setup().get();
        // the app's background service, which BaseActivity2 starts, reloads the log on QueryDatabaseLog
        Intent service;
        // Drains the services the launch asked to start, skipping all but
        // ActivityLifecycleService.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && ActivityLifecycleService.class.getName().equals(service.getComponent().getClassName())) {
                // Before that service is created, binding VoipService is routed to a real
                // VoipService binder, so its bind reaches a working service.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoipService.class),
                        Robolectric.buildService(VoipService.class).create().get().onBind(new Intent(app, VoipService.class)));
                Robolectric.buildService(ActivityLifecycleService.class, service).create();
                // Only the first matching start is used.
                break;
            }
        }
        idle();
        return pager;
    }

    private static LogsFragment logsFragment(MainPager pager) {
        // Idling first lets pending fragment transactions commit before the fragment list is read;
        // no LogsFragment fails the test.
        idle();
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof LogsFragment) {
                return (LogsFragment) f;
            }
        }
        throw new AssertionError("no call log tab");
    }

    private static TextView badge(MainPager pager) {
        FixedTabsView tabs = pager.findViewById(R.id.tab_mainpager);
        // The call log frame is child 0 of the tab strip; child 1 of the frame is the badge text.
        return (TextView) ((ViewGroup) tabs.getChildAt(CALLLOG * 2)).getChildAt(1);
    }

    /** Clicks the contextual action bar item with this title. */
    private static void clickActionItem(MainPager pager, String title) {
        // Idling first lets the action mode lay out its views before the search.
        idle();
        View item = find(pager.getWindow().getDecorView(), title);
        if (item == null) {
            throw new AssertionError("no action " + title);
        }
        item.performClick();
    }

    private static View find(View view, String title) {
        // A view matches when it is shown and clickable and either its content description or, for
        // a TextView, its text equals the title, so icon-only actions are found too. The search is
        // depth-first and returns the first match in child order.
        if (view.isShown() && view.isClickable() && title.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof TextView && view.isShown() && view.isClickable() && title.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing matches; clickActionItem turns that into an assertion error.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Moves the paused main looper's clock on by one second, running everything due in that
        // window, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Background tasks run on the app's thread pool; their results land on the main looper. */
    private static void await(BooleanSupplier condition) {
        // Up to 200 rounds of a one-second idle and a 25 ms real sleep, about 5 s of real time:
        // the sleep lets pool threads finish, the idle delivers their results.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }
}
