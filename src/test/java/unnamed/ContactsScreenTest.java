/*
 * Checks the contacts screens against contacts synced from a device that holds two entries, one of
 * them already known to have a chat address. setUp runs a full contact sync and waits for it to
 * finish. Because of that, each test starts with a filled contact store and no sync running. The
 * tests find rows by contact name through positionOf. They open a contact's details dialog with
 * openDetails, then read the intents or activity results that clicks produce. The same list screen
 * is exercised in three modes: plain browsing, picking a phone number, and picking a chat address.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.ChooseContactActivity;
import com.bribevik.sip.gui.activities.ChooseXmppContactActivity;

import java.util.ArrayList;
import java.util.Arrays;

import net.vtr.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ContactsSyncTest.waitFor;

/**
 * The contacts list (letter sections, search, details with call) and the number picker, on the
 * contacts synced from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    @Before
    public void setUp() throws Exception {
        // Resets the device contacts and the contact store, then grants the contacts permission.
        ContactsSyncTest.setUpDevice();
        // Bob's number (Data row 4 of the device) was found on the XMPP server earlier.
        ArrayList<ContactAddress> jids = new ArrayList<>();
        jids.add(new ContactAddress(2, 4, "4930654321@localhost"));
        // The saved address is what later marks Bob as an app user and gives him a chat
        // destination.
        JidStore.saveJids(RuntimeEnvironment.getApplication(), jids);
        AsyncTaskExecutor.executeOnThreadPool(new ContactSyncTask());
        // The wait needs both the number lookup and the cleared running flag. The first alone
        // could pass while the sync is still writing.
        assertTrue("synced", waitFor(() -> ContactStore.getInstance().findContactByNumber("+4930654321") != null
                && !XmppConnectionState.getInstance().contactSyncRunning.get()));
    }

    /**
     * Returns the adapter position of the first contact with exactly this name, or -1. Positions
     * whose getContact is null are skipped.
     */
    private static int positionOf(ContactsAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getContact(i) != null && name.equals(adapter.getContact(i).name)) return i;
        }
        return -1;
    }

    private static View row(ListView list, int position) {
        // Builds the row with no view to recycle, so it always shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static ListView openDetails(ListView list, int position) {
        // The click opens the details dialog, which is then taken as the latest one shown.
        shadowOf(list).performItemClick(position);
        Dialog details = ShadowDialog.getLatestDialog();
        // Idling lets the dialog fill its details list before that list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return details.findViewById(R.id.lvContactDetails);
    }

    @Test
    public void listMarksAppUsersSearchesAndActsFromTheDetails() throws Exception {
        Activity activity = Robolectric.buildActivity(ChooseContactActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue("listed", waitFor(() -> list.getAdapter() != null && positionOf((ContactsAdapter) list.getAdapter(), "Bob Sample") >= 0));
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        // Both letters show up among the adapter's section names, one for each contact's initial.
        assertTrue(Arrays.asList(adapter.getSections()).containsAll(Arrays.asList("A", "B")));
        int ann = positionOf(adapter, "Ann Example");
        // Only Bob, who is on the XMPP server, has a presence mark.
        assertEquals(View.GONE, row(list, ann).findViewById(R.id.rlInfo).getVisibility());
        assertEquals(View.VISIBLE, row(list, positionOf(adapter, "Bob Sample")).findViewById(R.id.rlInfo).getVisibility());

        // Ann is no app user: her number offers the SMS invite.
        ListView annRows = openDetails(list, ann);
        row(annRows, 0).findViewById(R.id.rlInvite).performClick();
        // getNextStartedActivity removes the intent it returns, so each later click is checked on
        // its own intent.
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("smsto", invite.getData().getScheme());
        // The invite is an SMS whose body is the app's invite_text string.
        assertEquals(activity.getString(R.string.invite_text), invite.getStringExtra("sms_body"));

        // After this event, which carries the text "bob", and one idle, the adapter no longer
        // holds Ann. The list is filtered by that text.
        EventBus.getInstance().post(new UpdateContacts("bob"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, positionOf(adapter, "Ann Example"));

        ListView bobRows = openDetails(list, positionOf(adapter, "Bob Sample"));
        row(bobRows, 0).findViewById(R.id.rlSmsRow).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the saved server address as its destination, not the phone
        // number.
        assertEquals("4930654321@localhost", chat.getStringExtra("destination_number"));

        // Clicking the number row itself, not its SMS part, starts a call with the contact's name.
        shadowOf(bobRows).performItemClick(0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Bob Sample", call.getStringExtra("extra_name_outgoing_call"));
    }

    @Test
    public void pickerReturnsTheChosenNumber() throws Exception {
        // With extra_choose_contact set, a click does not open details. It finishes the screen
        // with the chosen number as the result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseContactActivity.class).putExtra("extra_choose_contact", true);
        Activity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue("listed", waitFor(() -> list.getAdapter() != null && positionOf((ContactsAdapter) list.getAdapter(), "Ann Example") >= 0));

        shadowOf(list).performItemClick(positionOf((ContactsAdapter) list.getAdapter(), "Ann Example"));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ContactPhone picked = shadow.getResultIntent().getParcelableExtra(ContactsFragment.CONTACT_CHOOSE_RESULT_KEY);
        // The local number "030 123456", read with country DE, comes back normalized as
        // "4930123456", without the plus.
        assertEquals("4930123456", picked.normalizedNumber);
    }

    @Test
    public void chatPickerReturnsTheAppUsersAddress() throws Exception {
        Activity activity = Robolectric.buildActivity(ChooseXmppContactActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Only contacts with a chat address are offered.
        assertTrue("listed", waitFor(() -> list.getAdapter() != null && positionOf((ContactsAdapter) list.getAdapter(), "Bob Sample") >= 0));
        // Ann has no chat address, so she never appears in this picker.
        assertEquals(-1, positionOf((ContactsAdapter) list.getAdapter(), "Ann Example"));

        shadowOf(list).performItemClick(positionOf((ContactsAdapter) list.getAdapter(), "Bob Sample"));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ContactAddress picked = shadowOf(activity).getResultIntent().getParcelableExtra(ContactsFragment.CONTACT_CHOOSE_RESULT_KEY);
        // This picker returns a ContactAddress under the same result key, carrying the server
        // address.
        assertEquals("4930654321@localhost", picked.jid);
    }
}
