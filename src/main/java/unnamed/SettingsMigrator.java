/*
 * Brings stored settings, configuration and the contact database forward after an update, given
 * the version the app ran before. Each step runs only when that version is below the step's
 * threshold, and steps run in ascending threshold order. An install several versions behind
 * therefore gets every later step, and later steps can override earlier ones.
 */
package unnamed;

import android.content.Context;

import net.vtr.softphone.R;

final class SettingsMigrator {
    final Context context;

    SettingsMigrator(Context context) {
        this.context = context;
    }

    private void upgradeSettings(int previousVersion) {
        // Each flag compares against the fixed literal "release", so as written only
        // isReleaseBuild is true and the debug tab is turned off.
        final boolean isDebugBuild = ValueChecks.textEquals("release", "debug");
        final boolean isAlphaBuild = ValueChecks.textEquals("release", "alpha");
        final boolean isBetaBuild = ValueChecks.textEquals("release", "beta");
        final boolean isReleaseBuild = ValueChecks.textEquals("release", "release");

        if (isDebugBuild || isAlphaBuild) {
            AppConfig.getInstance().setShowDebugTab(true);
        }

        if (isBetaBuild || isReleaseBuild) {
            AppConfig.getInstance().setShowDebugTab(false);
        }

        // For example, a previous version of 1280700 skips the first three steps and runs every
        // step from 1280799 on.
        if (previousVersion < 1280299) {
            // The flag is written before reloadFromXml; the same reload runs again on its own for
            // versions below 1280799.
            AppConfig.getInstance().setBooleanById(R.bool.show_xmpp_phone_number, false);
            AppConfig.getInstance().reloadFromXml();
        }

        if (previousVersion < 1280399) {
            AppConfig.getInstance().setBooleanById(R.bool.show_unknown_caller, false);
        }

        // Data is cleared for versions below 1280599, 1280899 and 1290199, so a version below all
        // three clears it three times in one upgrade.
        if (previousVersion < 1280599) {
            AppReset.clearAppData(context);
        }

        if (previousVersion < 1280799) {
            AppConfig.getInstance().reloadFromXml();
        }

        if (previousVersion < 1280805) {
            try {
                // Each table is renamed aside, rebuildDatabase creates it again, rows are copied
                // with an explicit column list, and the copy is dropped. The order is email,
                // phone, contacts. Phone casts type to INTEGER and fills a sixth column with NULL.
                ContactDatabaseHelper contactDatabaseHelper = new ContactDatabaseHelper(context, AppConstants.DATABASE_NAME);
                contactDatabaseHelper.executeStatement("ALTER TABLE email RENAME TO tmp_email;");
                contactDatabaseHelper.rebuildDatabase();
                contactDatabaseHelper.executeStatement("INSERT INTO email SELECT id, contact_id, email FROM tmp_email;");
                contactDatabaseHelper.dropTable("tmp_email");
                contactDatabaseHelper.executeStatement("ALTER TABLE phone RENAME TO tmp_phone;");
                contactDatabaseHelper.rebuildDatabase();
                contactDatabaseHelper.executeStatement("INSERT INTO phone SELECT id, contact_id, number, normalized_number, CAST(type AS INTEGER), NULL FROM tmp_phone;");
                contactDatabaseHelper.dropTable("tmp_phone");
                contactDatabaseHelper.executeStatement("ALTER TABLE contacts RENAME TO tmp_contacts;");
                contactDatabaseHelper.rebuildDatabase();
                contactDatabaseHelper.executeStatement("INSERT INTO contacts SELECT id, name, firstname, lastname, is_favorite FROM tmp_contacts;");
                contactDatabaseHelper.dropTable("tmp_contacts");
                // Set only if every statement above succeeded. An exception skips the remaining
                // tables and this flag, leaves tables already migrated in place, and prints the
                // stack trace.
                AppConfig.getInstance().setBooleanById(R.bool.can_numbers_contain_alpha, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (previousVersion < 1280899) {
            AppReset.clearAppData(context);

            // Audio and QoS defaults, written right after the data clear; user_agent is set to
            // null.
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
            AppReset.clearAppData(context);
        }

        if (previousVersion < 1290399) {
            // Reverses the true written by the 1280899 step: from 1280800 both steps run in order,
            // so the final value is false.
            AppSettings.getInstance().setBoolean("echo_cancellation", false);
            // reset microphone and speaker values
            AppSettings.getInstance().setString("snd_mic_level", "5");
            AppSettings.getInstance().setString("snd_speaker_level", "35");
            // The stream level goes through its own int setter, unlike the two string levels
            // above.
            AppSettings.getInstance().setSndStreamLevel(80);
        }

        if (previousVersion < 1300199) {
            AppSettings.getInstance().setString("sip_proxy_servers", "203.0.113.6");
        }

        if (previousVersion < 1300499) {
            AppConfig.getInstance().setBooleanById(R.bool.redirect_emergency_calls_to_default_dialer, false);
            AppSettings.getInstance().setBoolean("vid_include_disabled_media", false);
        }
    }
}
