/*
 * Robolectric tests that drive the app's settings tab: its rows and web link, the profile row that
 * opens the device owner's contact, editing the SIP password, the changelog and licence dialogs,
 * logout, and top-up purchases. Each test starts from reset shared state and a
 * Firebase-initialised application created in setUp. Every activity and service controller opened
 * through open or create is recorded so that tearDown can close it before resetting the state
 * again. Asynchronous work is polled: waitFor advances the main looper's clock, while
 * waitForWithoutTime only runs tasks that are already due. The billing and VoIP services are wired
 * in by registering the binder that answers their bind intents on the shadow application.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.android.vending.billing.LocalBillingService;
import com.bribevik.sip.MainApplication;
import com.bribevik.sip.StartActivity;
import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.MoreTabActivity;
import com.bribevik.sip.gui.activities.SettingsActivity;
import com.bribevik.sip.gui.activities.TopupActivity;
import com.bribevik.sip.gui.activities.WebViewActivity;
import com.bribevik.sip.gui.wizard.WebProvisioningActivity;
import com.bribevik.sip.service.ActivityLifecycleService;
import com.bribevik.sipstack.service.VoipService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.PjsuaStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import push.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings list, its links, preference screens and features, logout and top-up;
 * the top-up from the settings tab through the store's purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The application under test, fetched from Robolectric and started again by the explicit
     * onCreate in every setUp.
     */
    private MainApplication app;
    /** What a test opened: closed after it, so nothing stays subscribed for the next test. */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Services created through create, kept for the same reason as activities and closed together
     * with them in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestState.reset();
        // Accounts and registrations held by PjsuaStandIn are cleared before the application
        // starts, so no earlier test's SIP state is visible.
        PjsuaStandIn.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Android creates the manifest's FirebaseInitProvider before the application; Robolectric
        // creates no content provider, so the test does what that provider does.
        FirebaseApp.clearInstancesForTest();
        // Both instance caches are cleared first because initializeApp throws when a default
        // FirebaseApp already exists, which would otherwise happen from the second test on.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // The application start runs only after FirebaseApp is initialised, so its code finds a
        // default Firebase instance.
        app.onCreate();
    }

    @After
    public void tearDown() {
        // Every recorded controller is closed first; the two resets follow, in the reverse order
        // of setUp.
        AppTestState.close(activities, services);
        PjsuaStandIn.reset();
        AppTestState.reset();
    }

    /**
     * setup drives the activity through create, start and resume; a null intent is passed by
     * several tests and leaves the intent to Robolectric's default.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller;
    }

    /**
     * Only onCreate is run; starting or binding must be driven by the caller, as
     * startAndBindVoipService does with startCommand.
     */
    private <T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        return controller;
    }

    @Test
    public void theListShowsItsRowsAndALinkOpensInTheWebView() {
        MoreTabActivity activity = open(MoreTabActivity.class, null).get();
        ListView list = activity.findViewById(android.R.id.list);

        // One adapter row per entry of the more_tab_entries array, so adding an entry there
        // changes the expected count.
        assertEquals(app.getResources().getStringArray(R.array.more_tab_entries).length, list.getAdapter().getCount());
        int sipRow = rowOf(list, "Phone account");
        TextView description = list.getAdapter().getView(sipRow, null, list).findViewById(R.id.more_description);
        assertEquals("Phone account", description.getText().toString());

        // The click only records the start request; getNextStartedActivity then takes it off the
        // queue, so asking a second time would return a different intent.
        shadowOf(list).performItemClick(rowOf(list, "Support"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());

        // The captured intent is opened as a real WebViewActivity to check which URL its WebView
        // loads.
        WebViewActivity web = open(WebViewActivity.class, link).get();
        WebView webView = web.findViewById(R.id.web);
        assertEquals("https://www.example.com/support", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theProfileRowOpensTheOwnContact() throws Exception {
        DeviceContactsProvider.clear();
        // Registered under the contacts authority, so the app's resolver queries on
        // ContactsContract URIs reach DeviceContactsProvider.
        Robolectric.buildContentProvider(DeviceContactsProvider.class).create(ContactsContract.AUTHORITY);
        // Without READ_CONTACTS the profile row could not read the contact, and the name never
        // appears.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContactsProvider.setProfile(42, "Alice Owner", null);
        // The expected intent appends id 42 to Contacts.CONTENT_URI, the same id that setProfile
        // gives the profile one line earlier.
        Intent ownContact = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42"));
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.example.contacts";
        contactsApp.activityInfo.name = "ContactScreen";
        // Gives the package manager a handler for exactly this view intent, so resolving it finds
        // an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(ownContact, contactsApp);

        MoreTabActivity activity = open(MoreTabActivity.class, null).get();
        ListView list = activity.findViewById(android.R.id.list);
        // Lays out the list's children so that getChildAt(0) returns a real row view.
        shadowOf(list).populateItems();
        TextView name = list.getChildAt(0).findViewById(R.id.ownName);
        // The name is filled in asynchronously, so it is polled instead of being read once.
        waitFor(() -> "Alice Owner".equals(name.getText().toString()), 5000);

        shadowOf(list).performItemClick(0);
        assertEquals(ownContact.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The provider data is cleared again so the next test starts without a profile.
        DeviceContactsProvider.clear();
    }

    @Test
    public void changingTheSipPasswordReRegistersWithTheNewOne() throws Exception {
        // account_created must be set before the SIP account is registered and the settings screen
        // opened.
        AppConfig.getInstance().setBooleanById(R.bool.account_created, true);
        registerSipAccount();

        Intent screen = new Intent(app, SettingsActivity.class)
                .putExtra("extra_setting", "prefs_sip_account")
                .putExtra("extra_setting_title", "Phone account");
        ActivityController<SettingsActivity> controller = open(SettingsActivity.class, screen);
        // Runs the pending fragment transaction; without it, findFragmentById would return null.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment2 fragment = (SettingsFragment2) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference password = fragment.findPreference("sip_password");
        assertEquals("secret", password.getText());

        password.setText("n3w-secret");
        // Pausing the settings screen is the step after which the new password is expected to
        // reach the SIP layer.
        controller.pause();

        // Both conditions read firstAccount anew on each poll, because re-registration replaces
        // the account and its id.
        waitFor(() -> "n3w-secret".equals(PjsuaStandIn.getAccountPassword(firstAccount()))
                && PjsuaStandIn.isRegistered(firstAccount()), 5000);
    }

    @Test
    public void changelogAndLicencesShow() {
        MoreTabActivity activity = open(MoreTabActivity.class, null).get();
        ListView list = activity.findViewById(android.R.id.list);

        shadowOf(list).performItemClick(rowOf(list, "Changelog"));
        // getLatestDialog returns the most recently shown dialog; the changelog is dismissed
        // before the next click so the licences dialog is a new one.
        Dialog2 changelog = (Dialog2) ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        WebView page = changelog.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Version 1.30.4"));
        changelog.dismiss();

        shadowOf(list).performItemClick(rowOf(list, "Licences"));
        Dialog2 licences = (Dialog2) ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        // The licence text is gathered from the whole decor view, since it is not read from one
        // fixed view id.
        assertTrue(textOf(licences.getWindow().getDecorView()).contains("Smack XMPP client library"));
    }

    @Test
    public void logoutClearsTheAccountSoTheNextStartProvisions() throws Exception {
        AppConfig.getInstance().setBooleanById(R.bool.account_created, true);
        MoreTabActivity activity = open(MoreTabActivity.class, null).get();
        ListView list = activity.findViewById(android.R.id.list);

        shadowOf(list).performItemClick(rowOf(list, "Log out"));
        Dialog2 confirm = (Dialog2) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // no push token is registered: the unregistration fails, is retried three times, and then
        // the data is cleared anyway (the process exit 5 s later is not reached: the clock stays)
        waitForWithoutTime(() -> !AppConfig.getInstance().isAccountCreated(), 10000);

        // With account_created now false, the start screen routes to web provisioning instead of
        // the main screen.
        StartActivity start = open(StartActivity.class, null).get();
        assertEquals(WebProvisioningActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topUpFromTheSettingsTabListsTheProductsAndATapEndsUnpaid() throws Exception {
        // The billing binder is registered before anything is launched, so the first bind to the
        // store's intent gets it.
        LocalBillingService store = playStore();
        // a top-up needs the SIP account registered
        registerSipAccount();

        MainPager pager = launchMainPager();
        // Tab index 3 of the main pager holds the SettingsFragment whose list has the Top up row.
        ListView list = AppTestState.mainTab(pager, 3, SettingsFragment.class).getListView();
        shadowOf(list).performItemClick(rowOf(list, "Top up"));
        TopupActivity topup = open(TopupActivity.class, shadowOf(pager).getNextStartedActivity()).get();
        ListView products = topup.findViewById(R.id.billingListView);
        // Products arrive asynchronously; the count of 2 matches the two products added in
        // playStore.
        waitFor(() -> products.getAdapter().getCount() == 2, 5000);
        View first = products.getAdapter().getView(0, null, products);
        assertEquals("5 EUR credit", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // The price 5_000_000 in micros is shown as 5_000_000 / 1_000_000 = 5.00, followed by the
        // currency and the product description.
        assertEquals("5.00 EUR - Adds 5 EUR", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        // the tap opens the store's purchase screen for a result, which goes back to the main screen
        shadowOf(products).performItemClick(0);
        // The request code captured here is needed to route the purchase result back to the pager
        // by hand.
        ShadowActivity.IntentSenderRequest buy = shadowOf(pager).getLastIntentSenderRequest();
        Activity screen = open(LocalBillingService.PurchaseScreen.class, shadowOf(app).getNextStartedActivity()).get();
        // The purchase screen finishes at once, with a result code and intent that stand for the
        // tapped purchase.
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver activity results itself, so the screen's result is handed
        // to the pager directly.
        pager.onActivityResult(buy.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> app.getString(R.string.purchase_failure).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // getPurchases is called with API version 3, type inapp and no continuation token; an
        // empty list means nothing was bought.
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void aStoredPurchaseIsRefusedByTheReceiptServerAndStaysUnconsumed() throws Exception {
        LocalBillingService store = playStore();
        // A purchase already owned before the app starts; the returned token is used later to
        // check whether it was consumed.
        String token = store.addPurchase(app.getPackageName(), "topup_5", "order-1");
        PushServer receipts = new PushServer(0);
        receipts.start();
        try {
            AppConfig config = AppConfig.getInstance();
            // Receipts are sent to the local PushServer instead of the configured billing URL.
            config.setStringById(R.string.url_in_app_billing, receipts.billingUrl());
            config.setGcmPushToken("token-1");
            // Here the VoIP service is only bound, without onStartCommand, since no SIP
            // registration is needed.
            bindVoipService();

            // the main screen checks the store's purchases once billing is bound
            launchMainPager();
            waitFor(() -> app.getString(R.string.purchase_failure).equals(ShadowToast.getTextOfLatestToast()), 5000);
            // The receipt reached the server, yet after the failure toast the purchase is still
            // owned, so it was not consumed.
            assertFalse(receipts.getReceipts().isEmpty());
            assertTrue(store.isOwned(token));
        } finally {
            // The server is stopped even when an assertion fails, so it does not outlive the test.
            receipts.stop();
        }
    }

    /** The SIP account alice, registered through the SIP stand-in. */
    private void registerSipAccount() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        settings.setString("sip_uri_scheme", "sip");
        settings.setString("sip_username", "alice");
        settings.setString("sip_password", "secret");
        settings.setString("sip_server", "127.0.0.1");
        settings.setBoolean("account_active", true);
        // The settings' started flag is set before the service starts, together with the account
        // values above.
        settings.started.set(true);
        startAndBindVoipService();
        waitFor(() -> PjsuaStandIn.isRegistered(firstAccount()), 5000);
    }

    /** The billing stand-in with two products, answering the store's bind intent as the Play Store does. */
    private LocalBillingService playStore() {
        // Two products with prices in micros: 5_000_000 is 5 EUR and 10_000_000 is 10 EUR.
        LocalBillingService store = new LocalBillingService(app);
        store.addProduct("topup_5", "5 EUR credit", "Adds 5 EUR", 5_000_000L, "EUR");
        store.addProduct("topup_10", "10 EUR credit", "Adds 10 EUR", 10_000_000L, "EUR");
        // The binder is registered for the billing bind intent limited to the store's package, so
        // a bind with that intent is answered with this store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** From the launcher intent to the main screen of a set-up account; the lifecycle service that the first screen starts is created. */
    private MainPager launchMainPager() {
        // Both flags are set so the start screen goes to the main pager rather than to
        // provisioning or the wizard.
        AppConfig.getInstance().setBooleanById(R.bool.account_created, true);
        AppConfig.getInstance().setBooleanById(R.bool.config_wizard_completed, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Checks against the manifest that the launcher intent resolves to StartActivity.
        assertEquals(StartActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        StartActivity start = open(StartActivity.class, launcher).get();
        // The lifecycle service is created by hand, because a service started from the first
        // screen is only recorded, not run.
        create(ActivityLifecycleService.class, new Intent(app, ActivityLifecycleService.class));
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainPager.class.getName(), main.getComponent().getClassName());
        MainPager pager = open(MainPager.class, main).get();
        // Lets the pager's posted work run before the tabs are used.
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    // ------------------------------------------------------------------------------------------

    private static int rowOf(ListView list, String title) {
        // Linear search where the first row with the title wins; every adapter item is expected to
        // be a MoreItem, or the cast fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MoreItem item = (MoreItem) list.getAdapter().getItem(i);
            if (title.equals(item.title)) {
                return i;
            }
        }
        // A missing title fails the test and names the row.
        throw new AssertionError("no row " + title);
    }

    /**
     * Recursive: a TextView yields its own text; a ViewGroup joins its children, each followed by
     * a newline; any other view yields an empty string. Two TextViews a and b in one group give
     * "a\nb\n".
     */
    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(textOf(group.getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }

    private static int firstAccount() {
        // one look at the list: the re-registration removes and adds the account meanwhile
        List<Integer> ids = PjsuaStandIn.getAccountIds();
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    /** As the app starts SIP: startService, answered with onCreate + onStartCommand; then bindable. */
    private void startAndBindVoipService() {
        // Robolectric only records startService, so the recorded intent is taken back and the
        // service is created and started by hand.
        app.startService(new Intent(app, VoipService.class));
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand passes flags 0 and start id 1.
        VoipService service = create(VoipService.class, started).startCommand(0, 1).get();
        // The binder returned by onBind is registered, so later bindService calls for VoipService
        // receive it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VoipService.class),
                new ComponentName(app, VoipService.class), service.onBind(started));
    }

    private void bindVoipService() {
        Intent intent = new Intent(app, VoipService.class);
        // Created without an intent and not started; only the binder from onBind is registered.
        VoipService service = create(VoipService.class, null).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VoipService.class), service.onBind(intent));
    }

    /**
     * The timeout is wall-clock time. Each pass advances the looper clock by 100 ms and sleeps 20
     * ms so that background threads can progress. With 5000 ms that is at most about 250 passes,
     * or 25 s of looper time.
     */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a result reached on the last pass
        // still passes.
        assertTrue("condition not reached in " + timeoutMs + " ms", condition.getAsBoolean());
    }

    /** Runs what is due on the main thread without moving its clock. */
    private static void waitForWithoutTime(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs only tasks that are due, so delayed tasks stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached in " + timeoutMs + " ms", condition.getAsBoolean());
    }
}
