/*
 * Resolves an icon key to a drawable resource id, picking the dark or light set from a boolean
 * config flag for the action bar and another for action mode. Both sets are enums whose constant
 * names are the keys, so a key is looked up with valueOf in whichever set the flag selects. Any
 * failure, such as an unknown or null key, is printed and returns 0.
 */
package unnamed;

import net.vtr.softphone.R;

public final class IconResources {
    /**
     * The key must match a constant name exactly, e.g. "ab_search" with the dark flag on gives
     * R.drawable.ab_search_dark. valueOf throws for an unknown or null key, and the catch turns
     * that into 0.
     */
    public static int getActionBarIcon(String key) {
        try {
            if (AppConfig.getInstance().getBooleanById(R.bool.dark_actionbar_icons)) {
                return DarkIcon.valueOf(key).getResId();
            } else {
                return LightIcon.valueOf(key).getResId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same lookup as getActionBarIcon, but driven by the action-mode flag, so the action bar and
     * action mode can use different icon sets.
     */
    public static int getActionModeIcon(String key) {
        try {
            if (AppConfig.getInstance().getBooleanById(R.bool.dark_actionmode_icons)) {
                return DarkIcon.valueOf(key).getResId();
            } else {
                return LightIcon.valueOf(key).getResId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Constant names must stay identical to those in DarkIcon, since one key is resolved against
     * either set; an icon added to only one set yields 0 under the other flag setting.
     */
    public enum LightIcon {
        ab_back(R.drawable.ab_back),
        ab_android(R.drawable.ab_android),
        ab_accept(R.drawable.ab_accept),
        ab_attachment(R.drawable.ab_attachment),
        ab_add_group(R.drawable.ab_add_group),
        ab_add_person(R.drawable.ab_add_person),
        ab_call(R.drawable.ab_call),
        ab_chat(R.drawable.ab_chat),
        ab_copy(R.drawable.ab_copy),
        ab_discard(R.drawable.ab_discard),
        ab_menu(R.drawable.ab_menu),
        ab_person(R.drawable.ab_person),
        ab_search(R.drawable.ab_search),
        ab_videocam(R.drawable.ab_videocam),
        ab_settings(R.drawable.ab_settings),
        ab_audio(R.drawable.ab_audio),
        ab_sound(R.drawable.ab_sound),
        ab_user_interface(R.drawable.ab_user_interface),
        ab_security(R.drawable.ab_security),
        ab_bug_report(R.drawable.ab_bug_report),
        ab_info(R.drawable.ab_info),
        ab_error(R.drawable.ab_error),
        ab_rating(R.drawable.ab_rating),
        ab_support(R.drawable.ab_support),
        ab_topup(R.drawable.ab_topup),
        ab_rates(R.drawable.ab_rates),
        ab_history(R.drawable.ab_history),
        ab_write(R.drawable.ab_write),
        ab_call_end(R.drawable.ab_call_end),
        ab_notification(R.drawable.ab_notification),
        ab_globe(R.drawable.ab_globe),
        ab_reply(R.drawable.ab_reply),
        ab_logout(R.drawable.ab_logout),
        ab_share(R.drawable.ab_share),
        ab_mute(R.drawable.ab_mute),
        ab_dialpad(R.drawable.ab_dialpad),
        ab_filter(R.drawable.ab_filter);

        final int resId;

        LightIcon(int resId) {
            this.resId = resId;
        }

        /**
         * Private, but reachable from IconResources because nested types share access with their
         * enclosing class.
         */
        private int getResId() {
            return resId;
        }
    }

    /**
     * Dark counterparts of LightIcon, with the same constant names in the same order.
     */
    public enum DarkIcon {
        ab_back(R.drawable.ab_back_dark),
        ab_android(R.drawable.ab_android_dark),
        ab_accept(R.drawable.ab_accept_dark),
        ab_attachment(R.drawable.ab_attachment_dark),
        ab_add_group(R.drawable.ab_add_group_dark),
        ab_add_person(R.drawable.ab_add_person_dark),
        ab_call(R.drawable.ab_call_dark),
        ab_chat(R.drawable.ab_chat_dark),
        ab_copy(R.drawable.ab_copy_dark),
        ab_discard(R.drawable.ab_discard_dark),
        ab_menu(R.drawable.ab_menu_dark),
        ab_person(R.drawable.ab_person_dark),
        ab_search(R.drawable.ab_search_dark),
        ab_videocam(R.drawable.ab_videocam_dark),
        ab_settings(R.drawable.ab_settings_dark),
        ab_audio(R.drawable.ab_audio_dark),
        ab_sound(R.drawable.ab_sound_dark),
        ab_user_interface(R.drawable.ab_user_interface_dark),
        ab_security(R.drawable.ab_security_dark),
        ab_bug_report(R.drawable.ab_bug_report_dark),
        ab_info(R.drawable.ab_info_dark),
        ab_error(R.drawable.ab_error_dark),
        ab_rating(R.drawable.ab_rating_dark),
        ab_support(R.drawable.ab_support_dark),
        ab_topup(R.drawable.ab_topup_dark),
        ab_rates(R.drawable.ab_rates_dark),
        ab_history(R.drawable.ab_history_dark),
        ab_write(R.drawable.ab_write_dark),
        ab_call_end(R.drawable.ab_call_end_dark),
        ab_notification(R.drawable.ab_notification_dark),
        ab_globe(R.drawable.ab_globe_dark),
        ab_reply(R.drawable.ab_reply_dark),
        ab_logout(R.drawable.ab_logout_dark),
        ab_share(R.drawable.ab_share_dark),
        ab_mute(R.drawable.ab_mute_dark),
        ab_dialpad(R.drawable.ab_dialpad_dark),
        ab_filter(R.drawable.ab_filter_dark);

        public final int resId;

        DarkIcon(int resId) {
            this.resId = resId;
        }

        private int getResId() {
            return resId;
        }
    }
}
