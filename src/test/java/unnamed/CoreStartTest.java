/*
 * Runs the application's startup again on cleared preferences and checks what a first start sets
 * up. That includes the settings loaded from resources, the update manager's state, and the
 * loading flag. A second test checks the event bus. An event posted from a worker thread reaches
 * StartActivity only when the main looper runs, and it then moves the app on to web provisioning.
 * setUp's order matters: preferences are cleared before onCreate runs, so onCreate sees a fresh
 * install.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.StartActivity;
import com.bribevik.sip.event.UpdateAppEvent;
import com.bribevik.sip.gui.wizard.WebProvisioningActivity;

import net.vtr.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The core every screen uses (settings on first start, the event bus, Dialog2).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {

    private MainApplication app;

    @Before
    public void setUp() {
        // Robolectric ran onCreate already; run it again, in the same JVM, on a fresh install.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // commit writes the cleared preferences synchronously, so onCreate cannot read the old
        // values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.onCreate();
    }

    @Test
    public void firstStartLoadsTheSettingsFromResourcesAndRunsNoMigration() {
        AppConfig config = AppConfig.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        assertTrue(config.isPrefsInit());
        assertFalse(config.isAccountCreated());
        assertEquals("5222", prefs.getString("xmpp_port", null));
        assertEquals("UDP", prefs.getString("network_transport_type", null));
        // An oldVersion of -1 is what a first start leaves, and it comes with no migration being
        // needed.
        assertEquals(-1, AppUpdateManager.getInstance().oldVersion);
        assertFalse(AppUpdateManager.getInstance().isUpdateNeeded());
        assertFalse(AccountManager2.isLoading());
        // The stored app version is the build's version code.
        assertEquals(BuildConfig.VERSION_CODE, config.getIntById(R.string.app_version));

        // AppSettings writes through the editor AppConfig gave it
        AppSettings.getInstance().setBoolean("has_been_quit", true);
        assertTrue(prefs.getBoolean("has_been_quit", false));
    }

    @Test
    public void anEventPostedOnAWorkerThreadReachesTheActivityOnTheMainThread() throws Exception {
        // With loading set, StartActivity shows its waiting dialog on start.
        AccountManager2.setLoading(true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Three seconds of main-looper time let the screen's delayed start work run before loading
        // ends.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        AccountManager2.setLoading(false);

        Thread worker = new Thread(() -> EventBus.getInstance().post(new UpdateAppEvent(true).fromClass(AppUpdateManager.class)));
        worker.start();
        worker.join();
        // The event is posted and the worker has ended, yet no activity has started. Delivery
        // waits for the main thread.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebProvisioningActivity.class.getName(), next.getComponent().getClassName());
        // The same delivery dismisses the waiting dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
