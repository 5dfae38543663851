/*
 * Sets up a fake device contacts provider with two contacts, then checks that the app's sync
 * service copies them into its own repository and contact store. It also checks that a later
 * change on the device reaches the app. setUpDevice and waitFor are static so the other contact
 * tests build the same device and wait the same way. waitFor keeps idling the main looper, because
 * sync results arrive through it. One test runs the service across a device change and a delayed
 * second sync. The other reads contacts directly with the permission denied.
 */
package unnamed;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.ContactsContract;

import com.bribevik.sip.service.SyncContactService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's contacts (the stand-in provider) are synced into the app at start and again after
 * a change on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    /**
     * MIME types of the phone-number row and the name row in the ContactsContract Data table.
     */
    static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

    /**
     * Inserts two Data rows for one contact id, the name row first and then the number row. Two
     * calls therefore make four rows.
     */
    static void deviceContact(ContentResolver resolver, long id, String name, String given, String family, String number) {
        resolver.insert(ContactsContract.Data.CONTENT_URI, DeviceContactsProvider.dataRow(id, NAME, name, given, family, false));
        resolver.insert(ContactsContract.Data.CONTENT_URI, DeviceContactsProvider.dataRow(id, PHONE, number, "2", null, false));
    }

    /** A device with Ann and Bob, contacts permission granted, numbers in Germany. */
    static ContentResolver setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider's rows are cleared before it is registered under the contacts authority
        // again, so no test sees another test's contacts.
        DeviceContactsProvider.clear();
        Robolectric.buildContentProvider(DeviceContactsProvider.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The country code lets local numbers such as "030 123456" be normalized to "+4930123456".
        AppConfig.getInstance().setStringById(R.string.country_2_letter_code, "DE");
        // Resetting the store keeps contacts synced by a previous test from satisfying this test's
        // lookups.
        ContactStore.reset();
        ContentResolver resolver = app.getContentResolver();
        deviceContact(resolver, 1, "Ann Example", "Ann", "Example", "030 123456");
        deviceContact(resolver, 2, "Bob Sample", "Bob", "Sample", "+49 30 654321");
        return resolver;
    }

    /**
     * Gives up after 10 000 ms and returns false instead of throwing, so callers assert on the
     * result. Each round idles the main looper before checking the condition and then sleeps 20
     * ms.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private ContentResolver resolver;
    /**
     * Kept so tearDown can destroy the service this test created.
     */
    private ServiceController<SyncContactService> service;

    @Before
    public void setUp() {
        resolver = setUpDevice();
    }

    @After
    public void tearDown() {
        // Its sync lock and observer flags are static: the service's end clears them for the next test.
        if (service != null) service.destroy();
    }

    @Test
    public void syncTakesTheDeviceContactsAndFollowsTheirChanges() throws Exception {
        // Only onCreate is run, which is enough to start the first sync and the observer on the
        // contacts.
        service = Robolectric.buildService(SyncContactService.class).create();

        ContactRepository repository = new ContactRepository(RuntimeEnvironment.getApplication());
        // Both the repository and the store are checked, since they are filled by different steps
        // of the sync.
        assertTrue("first sync", waitFor(() -> repository.loadContacts().size() == 2
                && ContactStore.getInstance().findContactByNumber("+4930654321") != null));
        ContactRecord ann = ContactStore.getInstance().findContactByNumber("+4930123456");
        assertEquals("Ann Example", ann.name);
        // Ann's first phone keeps the normalized form without the plus sign.
        assertEquals("4930123456", ann.phones.get(0).normalizedNumber);

        // Ann is deleted on the device and Carol added; the service syncs again 15 s later.
        resolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.CONTACT_ID + "=?", new String[] {"1"});
        deviceContact(resolver, 3, "Carol Test", "Carol", "Test", "0301112222");
        // Advancing 16 s of main-looper time passes the 15 s delay before the next sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        // a sync still running then is retried every 250 ms
        assertTrue("second sync", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The repository's contacts are read by contact id here, so id 3 is Carol, added after
            // the first sync.
            return repository.loadContacts().get(3) != null
                    && ContactStore.getInstance().findContactByNumber("+49301112222") != null
                    && !XmppConnectionState.getInstance().contactSyncRunning.get();
        }));
        // Ann's id is gone from the repository, and her number no longer resolves in the store.
        assertNull(repository.loadContacts().get(1));
        assertNull(ContactStore.getInstance().findContactByNumber("+4930123456"));
    }

    @Test
    public void contactsAreLeftAloneWithoutThePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Denying the permission after setUpDevice granted it makes the reader return an empty
        // list, even though the provider holds two contacts.
        assertEquals(0, new ContactsReader(RuntimeEnvironment.getApplication()).loadContacts(RuntimeEnvironment.getApplication()).size());
    }
}
