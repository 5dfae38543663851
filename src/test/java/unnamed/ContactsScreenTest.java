package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.activities.ChooseContactActivity;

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
        ContactsSyncTest.setUpDevice();
        AsyncTaskExecutor.executeOnThreadPool(new ContactSyncTask());
        assertTrue("synced", waitFor(() -> ContactStore.getInstance().findContactByNumber("+4930654321") != null));
    }

    private static int positionOf(ContactsAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getContact(i) != null && name.equals(adapter.getContact(i).name)) return i;
        }
        return -1;
    }

    @Test
    public void listShowsSectionsSearchesAndCallsFromTheDetails() throws Exception {
        Activity activity = Robolectric.buildActivity(ChooseContactActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue("listed", waitFor(() -> list.getAdapter() != null && positionOf((ContactsAdapter) list.getAdapter(), "Bob Sample") >= 0));
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        assertTrue(Arrays.asList(adapter.getSections()).containsAll(Arrays.asList("A", "B")));

        EventBus.getInstance().post(new UpdateContacts("bob"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, positionOf(adapter, "Ann Example"));
        int bob = positionOf(adapter, "Bob Sample");

        shadowOf(list).performItemClick(bob);
        Dialog details = ShadowDialog.getLatestDialog();
        ListView rows = details.findViewById(R.id.lvContactDetails);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(rows).performItemClick(0);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Bob Sample", call.getStringExtra("extra_name_outgoing_call"));
    }

    @Test
    public void pickerReturnsTheChosenNumber() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseContactActivity.class).putExtra("extra_choose_contact", true);
        Activity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue("listed", waitFor(() -> list.getAdapter() != null && positionOf((ContactsAdapter) list.getAdapter(), "Ann Example") >= 0));

        shadowOf(list).performItemClick(positionOf((ContactsAdapter) list.getAdapter(), "Ann Example"));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ContactPhone picked = shadow.getResultIntent().getParcelableExtra(ContactsFragment.CONTACT_CHOOSE_RESULT_KEY);
        assertEquals("4930123456", picked.secondaryValue);
    }
}
