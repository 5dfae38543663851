/*
 * Robolectric tests of where StartActivity sends the user, of web provisioning against a local
 * ProvisioningServer, of the configuration wizard and of the permission status list. Each test
 * starts from setUp, which binds Firebase to this test's Application, clears the AccountManager2
 * flags, resets PjsuaStandIn and starts a new server holding one account. tearDown stops the
 * server and, if the SIP stack ran, stops it. A sign-in is a real HTTP POST to the server, and the
 * redirect it answers with is handed to the WebView's client as if the page had navigated there.
 * An XMPP server is started once for the whole class by a shell script.
 */
package com.bribevik.sip;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.ConfigurationStatusActivity;
import com.bribevik.sip.gui.activities.ConfigurationWizardActivity;
import com.bribevik.sip.gui.wizard.WebProvisioningActivity;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.service.XmppService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.PjsuaStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import provisioning.ProvisioningServer;
import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.AppEvent;
import unnamed.AppSettings;
import unnamed.Dialog2;
import unnamed.EventBus;
import unnamed.NotificationChannelType;
import unnamed.WizardPages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start routing, web provisioning against the provisioning-server stand-in, the wizard
 * and the permission status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProvisioningTest {

    /**
     * The one account the server knows; the sign-in test checks that these same values end up as
     * both the SIP and the XMPP credentials.
     */
    private static final String USER = "4930100001";
    private static final String PASSWORD = "test1234";

    private Application app;
    /**
     * A new server for each test, on a port the system picks, so every URL must come from
     * getLoginUrl.
     */
    private ProvisioningServer server;

    @BeforeClass
    public static void startXmppServer() throws Exception {
        // the loopback ejabberd with the test users (idempotent)
        Process p = new ProcessBuilder("bash", "build/xmpp/server.sh", "start")
                .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        // Waits at most 120 seconds; the return value is not used, so the tests go on either way.
        p.waitFor(120, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // what the manifest's FirebaseInitProvider does before the application on Android
        FirebaseApp.clearInstancesForTest();
        // Clearing both caches before initializeApp means the default Firebase app is made for
        // this test's Application and not kept from an earlier test in the same JVM.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // Cleared so that routing and provisioning start as if nobody were signed in and nothing
        // were loading.
        AccountManager2.setSipLoggedIn(false);
        AccountManager2.setXmppLoggedIn(false);
        AccountManager2.setLoading(false);
        // Drops what earlier tests set on PjsuaStandIn, such as the 403 registration answer in the
        // refused-credentials test.
        PjsuaStandIn.reset();
        // Port 0 lets the system choose a free port. The key, IV and redirect scheme are read from
        // the app's own resources, so what the server sends matches what the app decodes and
        // intercepts.
        server = new ProvisioningServer(0, app.getString(R.string.activation_decryption_key),
                app.getString(R.string.activation_decryption_iv), app.getString(R.string.url_redirect_scheme))
                .addAccount(USER, PASSWORD, "localhost", null, "de");
        // Started before the test body, so getLoginUrl and signIn work from the first line.
        server.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        // as the app stops SIP, so the next test starts the stack afresh
        if (PjsuaStandIn.isStarted()) {
            // SIP_STOP goes over the event bus. The loop then runs the main looper up to 500
            // times, with 10 ms pauses, about 5 s of real time, until PjsuaStandIn reports that it
            // has stopped.
            EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_STOP));
            for (int i = 0; i < 500 && PjsuaStandIn.isStarted(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Gives the stack up to 2000 ms more to finish what is still running, so the next
            // test's reset does not race it.
            PjsuaStandIn.awaitIdle(2000);
        }
    }

    @Test
    public void freshInstallOpensProvisioningWithTheLinkAfterResettingTheConfig() {
        // A value the app would never ship. The last assertion finds the resource default again,
        // which shows that the fresh-install start reset the config.
        AppConfig.getInstance().setStringById(R.string.country_2_letter_code, "XX");
        // The link is never fetched here; the test only checks that its data reaches the
        // provisioning screen unchanged.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/login?campaign=1"));
        link.setClass(app, StartActivity.class);

        // setup runs create, start and resume, so StartActivity has already chosen and launched
        // its next screen.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(WebProvisioningActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link.getData(), next.getData());
        assertEquals(app.getString(R.string.country_2_letter_code), AppConfig.getInstance().getStringById(R.string.country_2_letter_code));
    }

    @Test
    public void applicationCreatesTheNotificationChannels() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (NotificationChannelType type : NotificationChannelType.values()) {
            // The type's name is the assertion message, so a failure names the channel that the
            // Application did not create.
            assertNotNull(type.name(), manager.getNotificationChannel(type.channelId));
        }
    }

    @Test
    public void signingInStoresTheCredentialsRegistersAndSucceeds() throws Exception {
        // Bound before the activity opens, so the registration the activity starts after sign-in
        // reaches a running VoipService.
        bindVoipService();
        // Gives the XMPP login with the stored credentials a running service; it is destroyed at
        // the end of the test.
        XmppService xmpp = Robolectric.setupService(XmppService.class);
        ActivityController<WebProvisioningActivity> controller = Robolectric.buildActivity(WebProvisioningActivity.class, provisioningLink()).setup();
        WebProvisioningActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        // The first page is the server's login URL, taken from the intent data of
        // provisioningLink.
        assertEquals(server.getLoginUrl(), shadowOf(webView).getLastLoadedUrl());

        String redirect = signIn(USER, PASSWORD);
        // true means the activity's client took over the redirect instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        // Registration runs off the main thread; waitFor runs the looper until the activity
        // finishes, for at most 30 s.
        waitFor(activity::isFinishing, 30000);
        // The activity's result code is the ordinal of the AppEvent it ends with.
        assertEquals(AppEvent.REGISTER_SUCCESS.ordinal(), shadowOf(activity).getResultCode());
        assertTrue(AppConfig.getInstance().isAccountCreated());
        assertEquals(USER, AppSettings.getInstance().getString("sip_username"));
        assertEquals(PASSWORD, AppSettings.getInstance().getString("sip_password"));
        assertEquals(USER, AppConfig.getInstance().getStringById(R.string.xmpp_username));
        assertEquals(PASSWORD, AppConfig.getInstance().getStringById(R.string.xmpp_password));
        assertTrue(PjsuaStandIn.isRegistered(0));
        // Closed in full, so nothing from this test stays subscribed for the next one.
        controller.pause().stop().destroy();
        xmpp.onDestroy();
    }

    @Test
    public void credentialsTheRegistrarRefusesShowTheErrorDialog() throws Exception {
        // Has to be set before the service is bound, so that the first REGISTER is already
        // refused.
        PjsuaStandIn.setRegistrationResponse(403);
        bindVoipService();
        WebProvisioningActivity activity = Robolectric.buildActivity(WebProvisioningActivity.class, provisioningLink()).setup().get();
        WebView webView = activity.findViewById(R.id.webView);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn(USER, PASSWORD));

        // The dialog is shown only after the refused registration comes back on another thread, so
        // the test polls until a Dialog2 is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog2 && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog2 dialog = (Dialog2) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getMessageView().getText().toString().contains(app.getString(R.string.bribevik_wizard_invalid_auth_data)));
        assertFalse(AppConfig.getInstance().isAccountCreated());
        // The result is REGISTER_CANCEL, yet the activity keeps its WebView visible.
        assertEquals(AppEvent.REGISTER_CANCEL.ordinal(), shadowOf(activity).getResultCode());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void nextStartOpensTheWizardUntilItIsSkippedThenTheMainScreen() {
        // With an account already created, StartActivity does not open provisioning.
        AppConfig.getInstance().setAccountCreated(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent wizardIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(ConfigurationWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());

        ConfigurationWizardActivity wizard = Robolectric.buildActivity(ConfigurationWizardActivity.class, wizardIntent).setup().get();
        // Skip is clicked once per wizard page. After the last click the button reads done, the
        // wizard finishes and it stores config_wizard_completed, which the second StartActivity
        // reads to go to MainPager.
        int pages = WizardPages.getWizardPages(wizard).size();
        TextView skip = wizard.findViewById(R.id.btnSkip);
        for (int i = 0; i < pages; i++) {
            skip.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.configuration_wizard_btn_done), skip.getText().toString());
        assertTrue(wizard.isFinishing());
        assertTrue(AppConfig.getInstance().getBooleanById(R.bool.config_wizard_completed));

        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainPager.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextStartOpensTheMainScreenWhenThePermissionsAreGranted() {
        AppConfig.getInstance().setAccountCreated(true);
        // With every permission the wizard asks for granted and the battery exemption set, the
        // wizard has nothing to ask, so StartActivity goes straight to MainPager although the
        // wizard never ran.
        shadowOf(app).grantPermissions(WizardPages.getWizardPermissions(app));
        shadowOf((PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(MainPager.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusScreenListsGrantedAndMissingAndATapOpensTheRequest() {
        // Only contacts is granted, so of the two rows checked, the first reads granted and the
        // second, the microphone, reads missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ConfigurationStatusActivity status = Robolectric.buildActivity(ConfigurationStatusActivity.class).setup().get();
        ListView list = status.findViewById(android.R.id.list);
        // Lays out the adapter's rows, so getChildAt returns real views.
        shadowOf(list).populateItems();


        assertEquals(app.getString(R.string.configuration_status_permission_granted),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvPermissionStatus)).getText().toString());
        assertEquals(app.getString(R.string.configuration_status_permission_missing),
                ((TextView) list.getChildAt(1).findViewById(R.id.tvPermissionStatus)).getText().toString());

        // Tapping the missing row first shows a Dialog2. Its negative button must not lead to any
        // permission request.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Dialog2 cancelled = (Dialog2) ShadowDialog.getLatestDialog();
        cancelled.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(status).getLastRequestedPermission());

        // The same tap again, confirmed this time, requests RECORD_AUDIO, which is the row's
        // permission.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Dialog2 dialog = (Dialog2) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(status).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Binds what SipRegistrationManager binds to a running VoipService. */
    private void bindVoipService() {
        Intent intent = new Intent(app, VoipService.class);
        VoipService service = Robolectric.setupService(VoipService.class);
        // Any later bindService with an equal intent receives this service's binder; setupService
        // has already created the service, so onBind returns its live binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VoipService.class), service.onBind(intent));
    }

    /** The link that opens provisioning on this run's server (url_login names the fixed port). */
    private Intent provisioningLink() {
        // The same form of link a browser would deliver: ACTION_VIEW with the login URL as data,
        // aimed at WebProvisioningActivity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.getLoginUrl())).setClass(app, WebProvisioningActivity.class);
    }

    /** Posts the sign-in form as the page would and returns where the server redirects. */
    private String signIn(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getLoginUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The form body is not URL-encoded, so the values must not contain '&', '=' or '%';
            // USER and PASSWORD contain none.
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time. Each round moves the looper's clock on by 100 ms and
        // then sleeps 20 ms of real time, so that background threads get to run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turns true right at the deadline
        // still passes.
        assertTrue("condition not reached in " + timeoutMs + " ms", condition.getAsBoolean());
    }
}
