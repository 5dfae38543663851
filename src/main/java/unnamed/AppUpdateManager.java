/*
 * Detects an app upgrade by comparing the version code last stored in AppConfig with the build's
 * VERSION_CODE, and runs version-gated settings migrations on a background thread. The singleton's
 * constructor reads the stored code and immediately overwrites it with the current one, so only
 * the first instance created after an upgrade sees the old value. checkForUpdate hands both codes
 * to an UpdateTask, which marks AccountManager2 as loading, applies every migration step whose
 * threshold exceeds the old code, then clears loading and posts an UpdateAppEvent carrying the
 * success flag.
 */
package unnamed;

import android.content.Context;

import com.bribevik.sip.event.UpdateAppEvent;

import net.vtr.softphone.R;

/**
 * Manager to handle app updates between new shipped app versions.
 */
public class AppUpdateManager {
    public static AppUpdateManager instance = null;
    /**
     * A stored value of -1 is treated as a first start, and isUpdateNeeded rejects it because it
     * is negative.
     */
    private static final int NO_VERSION = -1;

    public int oldVersion;
    public int currentVersion;

    public static AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    /**
     * Drops the singleton so the next getInstance rebuilds it; since the stored code was already
     * overwritten, the rebuilt instance reports old equal to current and no update.
     */
    public static void reset() {
        if (instance != null) {
            instance.oldVersion = NO_VERSION;
            instance.currentVersion = 0;
        }
        instance = null;
    }

    private AppUpdateManager() {
        // The read must come before the write two lines down; swapping them would always yield
        // oldVersion equal to currentVersion.
        this.oldVersion = AppConfig.getInstance().getIntById(R.string.app_version);
        this.currentVersion = BuildConfig.VERSION_CODE;
        AppConfig.getInstance().setIntById(R.string.app_version, this.currentVersion);
        Logger.logInfo(this, "old App Version: %d, new App Version: %d", Integer.valueOf(this.oldVersion), Integer.valueOf(this.currentVersion));
    }

    private void checkForUpdate(Context context) {
        if (this.oldVersion == NO_VERSION) {
            Logger.logInfo(this, "First Start Detected!");
        }
        if (isUpdateNeeded()) {
            Logger.logInfo(this, "Update Detected!");
            // The context becomes the task's only doInBackground parameter, which migrate reads as
            // context[0].
            AsyncTaskExecutor.executeOnThreadPool(new UpdateTask(this.oldVersion, this.currentVersion), context);
            return;
        }
        Logger.logInfo(this, "No Update Detected!");
    }

    /**
     * Example: stored 1290299 with build 1300499 gives true; a stored -1, equal codes, or an old
     * code above the current one all give false.
     */
    public final boolean isUpdateNeeded() {
        return this.oldVersion >= 0 && this.oldVersion < this.currentVersion;
    }

    public static final class UpdateTask extends EventAsyncTask<Context, Void, Boolean> {
        private final int fromVersion;
        private final int toVersion;

        public UpdateTask(int fromVersion, int toVersion) {
            Logger.logInfo(this, "Update Started!");
            // Loading is switched on here, on the constructing thread, and switched off only in
            // onPostExecute.
            AccountManager2.getInstance();
            AccountManager2.setLoading(true);
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }

        @Override
        protected final Boolean doInBackground(Context... params) {
            return migrate(params);
        }

        private Boolean migrate(Context... context) {
            // An empty array or a null first context skips every step and still reports success.
            if (ValueChecks.hasArrayItems(context) && context[0] != null) {
                try {
                    SettingsMigrator migrator = new SettingsMigrator(context[0]);
                    int previousVersion = this.fromVersion;
                    boolean isDebug = ValueChecks.textEquals(BuildConfig.BUILD_TYPE, "debug");
                    boolean isAlpha = ValueChecks.textEquals(BuildConfig.BUILD_TYPE, "alpha");
                    boolean isBeta = ValueChecks.textEquals(BuildConfig.BUILD_TYPE, "beta");
                    boolean isRelease = ValueChecks.textEquals(BuildConfig.BUILD_TYPE, "release");
                    // Debug and alpha builds show the debug tab, beta and release hide it, and any
                    // other build type leaves the setting as it was.
                    if (isDebug || isAlpha) {
                        AppConfig.getInstance().setShowDebugTab(true);
                    }
                    if (isBeta || isRelease) {
                        AppConfig.getInstance().setShowDebugTab(false);
                    }
                    // Steps are cumulative and run in ascending threshold order; an old code of
                    // 1290299 runs only the 1290399, 1300199 and 1300499 steps.
                    if (previousVersion < 1280299) {
                        AppConfig.getInstance().setBooleanById(R.bool.show_xmpp_phone_number, false);
                        AppConfig.getInstance().reloadFromXml();
                    }
                    if (previousVersion < 1280399) {
                        AppConfig.getInstance().setBooleanById(R.bool.show_unknown_caller, false);
                    }
                    if (previousVersion < 1280599) {
                        AppReset.clearAppData(migrator.context);
                    }
                    if (previousVersion < 1280799) {
                        AppConfig.getInstance().reloadFromXml();
                    }
                    if (previousVersion < 1280805) {
                        // Each contact table is renamed aside, rebuildDatabase is called so the
                        // following INSERT finds a fresh table under the original name, the rows
                        // are copied over, and the temporary table is dropped.
                        try {
                            ContactDatabaseHelper helper = new ContactDatabaseHelper(migrator.context, "forfone_db");
                            helper.executeStatement("ALTER TABLE email RENAME TO tmp_email;");
                            helper.rebuildDatabase();
                            helper.executeStatement("INSERT INTO email SELECT id, contact_id, email FROM tmp_email;");
                            helper.dropTable("tmp_email");
                            helper.executeStatement("ALTER TABLE phone RENAME TO tmp_phone;");
                            helper.rebuildDatabase();
                            // The phone copy converts type to INTEGER and fills the last column
                            // with NULL.
                            helper.executeStatement("INSERT INTO phone SELECT id, contact_id, number, normalized_number, CAST(type AS INTEGER), NULL FROM tmp_phone;");
                            helper.dropTable("tmp_phone");
                            helper.executeStatement("ALTER TABLE contacts RENAME TO tmp_contacts;");
                            helper.rebuildDatabase();
                            helper.executeStatement("INSERT INTO contacts SELECT id, name, firstname, lastname, is_favorite FROM tmp_contacts;");
                            helper.dropTable("tmp_contacts");
                            AppConfig.getInstance().setBooleanById(R.bool.can_numbers_contain_alpha, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (previousVersion < 1280899) {
                        // App data is cleared before the defaults below are written, so the new
                        // values are not wiped by it.
                        AppReset.clearAppData(migrator.context);
                        AppSettings.getInstance().setInt("clock_rate", 8000);
                        AppSettings.getInstance().setInt("snd_clock_rate", 0);
                        AppSettings.getInstance().setInt("sound_channel_count", 1);
                        AppSettings.getInstance().setBoolean("enable_qos", true);
                        AppSettings.getInstance().setInt("dscp_val", 46);
                        AppSettings.getInstance().setBoolean("use_compact_form", false);
                        AppSettings.getInstance().setBoolean("echo_cancellation", true);
                        AppSettings.getInstance().setBoolean("bandwidth_tias_in_sdp", true);
                        AppSettings.getInstance().setString("user_agent", null);
                    }
                    if (previousVersion < 1280999) {
                        AppSettings.getInstance().setBoolean("show_sip_display_name", true);
                    }
                    if (previousVersion < 1290199) {
                        AppReset.clearAppData(migrator.context);
                    }
                    if (previousVersion < 1290399) {
                        AppSettings.getInstance().setBoolean("echo_cancellation", false);
                        AppSettings.getInstance().setString("snd_mic_level", "5");
                        AppSettings.getInstance().setString("snd_speaker_level", "35");
                        AppSettings.getInstance().setSndStreamLevel(80);
                    }
                    if (previousVersion < 1300199) {
                        AppSettings.getInstance().setString("sip_proxy_servers", "203.0.113.6");
                    }
                    if (previousVersion < 1300499) {
                        AppConfig.getInstance().setBooleanById(R.bool.redirect_emergency_calls_to_default_dialer, false);
                        AppSettings.getInstance().setBoolean("vid_include_disabled_media", false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return Boolean.valueOf(false);
                }
            }
            return Boolean.valueOf(true);
        }

        @Override
        public final void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AccountManager2.getInstance();
            AccountManager2.setLoading(false);
            Logger.logInfo(this, "Update Finished!");
            // Subscribers receive the migration result, tagged as coming from AppUpdateManager.
            EventBus.getInstance().post(new UpdateAppEvent(result.booleanValue()).fromClass(AppUpdateManager.class));
        }
    }
}
