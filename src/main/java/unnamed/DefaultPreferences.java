/*
 * Fills two caller-supplied maps with the app's settings, one for Boolean values and one for
 * String values. Each key is whatever AppConfig.getResourceName returns for a resource id.
 * putDefaultValues reads each value back from AppConfig by the same id. putResourceValues reads
 * values from Android Resources instead, plus one system setting URI. Neither method clears the
 * maps or returns anything, so the caller owns them and sees every put, and a key written twice
 * keeps its last value; the class is final and both methods are protected static, so only code in
 * package unnamed can call them.
 */
package unnamed;

import android.content.res.Resources;
import android.provider.Settings;

import java.util.HashMap;

import net.vtr.softphone.R;

/**
 * Contains the default sharedPrefs.
 */
public final class DefaultPreferences {
	/**
	 * Copies the current config values into the boolean and string preference maps.
	 */
	protected static void putDefaultValues(AppConfig appConfig, HashMap<String,Boolean> prefsBool, HashMap<String,String> prefsString) {
		// Every entry uses one R id twice: once with getResourceName for the key and once with
		// getPrefBooleanById for the value. When adding or editing a line, both ids must match, or
		// the value lands under another setting's key. A null appConfig, or a null map, fails with
		// NullPointerException on this first entry, before anything is stored.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_xmpp), appConfig.getPrefBooleanById(R.bool.enable_xmpp));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_sip), appConfig.getPrefBooleanById(R.bool.enable_sip));
		// HashMap keeps no order, so moving these lines around changes nothing. The only exception
		// is when two ids resolve to the same name: put then overwrites, and the later line wins.
		prefsBool.put(appConfig.getResourceName(R.bool.use_gcm_keepalive), appConfig.getPrefBooleanById(R.bool.use_gcm_keepalive));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_vcards), appConfig.getPrefBooleanById(R.bool.show_xmpp_vcards));
		// The tab flags are copied one by one with no cross-check between them. The map holds
		// exactly the combination AppConfig returns, including all of them false.
		prefsBool.put(appConfig.getResourceName(R.bool.show_calllog_tab), appConfig.getPrefBooleanById(R.bool.show_calllog_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_tab), appConfig.getPrefBooleanById(R.bool.show_contacts_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_message_tab), appConfig.getPrefBooleanById(R.bool.show_message_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_settings_tab), appConfig.getPrefBooleanById(R.bool.show_settings_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_debug_tab), appConfig.getPrefBooleanById(R.bool.show_debug_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_registration_notification), appConfig.getPrefBooleanById(R.bool.show_registration_notification));
		prefsBool.put(appConfig.getResourceName(R.bool.show_registration_failed_notification), appConfig.getPrefBooleanById(R.bool.show_registration_failed_notification));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_all_filter), appConfig.getPrefBooleanById(R.bool.show_contacts_all_filter));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_favorites_filter), appConfig.getPrefBooleanById(R.bool.show_contacts_favorites_filter));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_free_filter), appConfig.getPrefBooleanById(R.bool.show_contacts_free_filter));
		prefsBool.put(appConfig.getResourceName(R.bool.dark_actionbar_icons), appConfig.getPrefBooleanById(R.bool.dark_actionbar_icons));
		prefsBool.put(appConfig.getResourceName(R.bool.dark_actionmode_icons), appConfig.getPrefBooleanById(R.bool.dark_actionmode_icons));
		// enable_gcm and use_gcm_keepalive above are separate entries, and this method does not
		// tie one to the other. The map can therefore hold keepalive true while enable_gcm is
		// false.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_gcm), appConfig.getPrefBooleanById(R.bool.enable_gcm));
		prefsBool.put(appConfig.getResourceName(R.bool.normalise_num_app_out_call), appConfig.getPrefBooleanById(R.bool.normalise_num_app_out_call));
		prefsBool.put(appConfig.getResourceName(R.bool.normalise_num_app_to_app_call), appConfig.getPrefBooleanById(R.bool.normalise_num_app_to_app_call));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_xmpp_number_normalization), appConfig.getPrefBooleanById(R.bool.enable_xmpp_number_normalization));
		prefsBool.put(appConfig.getResourceName(R.bool.show_actionbar_app_icon), appConfig.getPrefBooleanById(R.bool.show_actionbar_app_icon));
		prefsBool.put(appConfig.getResourceName(R.bool.notification_private), appConfig.getPrefBooleanById(R.bool.notification_private));
		prefsBool.put(appConfig.getResourceName(R.bool.show_notification_badge_counter), appConfig.getPrefBooleanById(R.bool.show_notification_badge_counter));
		// The chat-attachment flag and the four per-type attachment flags after it are stored as
		// five independent entries. This method does not combine them into a single result.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_chat_attachments), appConfig.getPrefBooleanById(R.bool.enable_chat_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_image_attachments), appConfig.getPrefBooleanById(R.bool.enable_image_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_video_attachments), appConfig.getPrefBooleanById(R.bool.enable_video_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_audio_attachments), appConfig.getPrefBooleanById(R.bool.enable_audio_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_geo_attachments), appConfig.getPrefBooleanById(R.bool.enable_geo_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_voice_number), appConfig.getPrefBooleanById(R.bool.show_xmpp_voice_number));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_video_number), appConfig.getPrefBooleanById(R.bool.show_xmpp_video_number));
		// The three mobile-data flags are copied separately. No value here is derived from
		// another, so use_gsm_data_call and use_gsm_data_chat may differ from use_gsm_data.
		prefsBool.put(appConfig.getResourceName(R.bool.use_gsm_data), appConfig.getPrefBooleanById(R.bool.use_gsm_data));
		prefsBool.put(appConfig.getResourceName(R.bool.use_gsm_data_call), appConfig.getPrefBooleanById(R.bool.use_gsm_data_call));
		prefsBool.put(appConfig.getResourceName(R.bool.use_gsm_data_chat), appConfig.getPrefBooleanById(R.bool.use_gsm_data_chat));
		prefsBool.put(appConfig.getResourceName(R.bool.circular_icon_color_random_enabled), appConfig.getPrefBooleanById(R.bool.circular_icon_color_random_enabled));
		// The three auto-download flags and the external-sharing flag are copied as AppConfig
		// holds them, with no dependency on enable_chat_attachments.
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_auto_download_images), appConfig.getPrefBooleanById(R.bool.filesharing_auto_download_images));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_auto_download_videos), appConfig.getPrefBooleanById(R.bool.filesharing_auto_download_videos));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_auto_download_audio), appConfig.getPrefBooleanById(R.bool.filesharing_auto_download_audio));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_allow_sharing_externally), appConfig.getPrefBooleanById(R.bool.filesharing_allow_sharing_externally));
		prefsBool.put(appConfig.getResourceName(R.bool.xmpp_show_join_public_room), appConfig.getPrefBooleanById(R.bool.xmpp_show_join_public_room));
		prefsBool.put(appConfig.getResourceName(R.bool.phone_dialpad_allow_change_type), appConfig.getPrefBooleanById(R.bool.phone_dialpad_allow_change_type));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_display_name_formatting), appConfig.getPrefBooleanById(R.bool.enable_display_name_formatting));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_display_number_formatting), appConfig.getPrefBooleanById(R.bool.enable_display_number_formatting));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_display_jid_formatting), appConfig.getPrefBooleanById(R.bool.enable_display_jid_formatting));
		// The four notification behaviour flags, actions, lights, vibration and sound, are
		// independent Boolean entries. The sound file itself is a separate String key in the
		// string block below.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_actions), appConfig.getPrefBooleanById(R.bool.enable_notification_actions));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_lights), appConfig.getPrefBooleanById(R.bool.enable_notification_lights));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_vibration), appConfig.getPrefBooleanById(R.bool.enable_notification_vibration));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_sound), appConfig.getPrefBooleanById(R.bool.enable_notification_sound));
		prefsBool.put(appConfig.getResourceName(R.bool.contact_list_show_online_state), appConfig.getPrefBooleanById(R.bool.contact_list_show_online_state));
		prefsBool.put(appConfig.getResourceName(R.bool.contact_list_show_online_state_text), appConfig.getPrefBooleanById(R.bool.contact_list_show_online_state_text));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_dialpad_sound), appConfig.getPrefBooleanById(R.bool.enable_dialpad_sound));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_dtmf_sound), appConfig.getPrefBooleanById(R.bool.enable_dtmf_sound));
		// Only this flag is copied here. No SIP credential keys are put by this method, and
		// xmpp_username and xmpp_password are plain String entries with no comparison between
		// credentials.
		prefsBool.put(appConfig.getResourceName(R.bool.xmpp_and_sip_credentials_equal), appConfig.getPrefBooleanById(R.bool.xmpp_and_sip_credentials_equal));
		// show_config_wizard and config_wizard_completed are stored as two separate keys.
		// putResourceValues writes both as well, from the packaged resources rather than from
		// AppConfig.
		prefsBool.put(appConfig.getResourceName(R.bool.show_config_wizard), appConfig.getPrefBooleanById(R.bool.show_config_wizard));
		prefsBool.put(appConfig.getResourceName(R.bool.config_wizard_completed), appConfig.getPrefBooleanById(R.bool.config_wizard_completed));
		prefsBool.put(appConfig.getResourceName(R.bool.show_mute_chat_options), appConfig.getPrefBooleanById(R.bool.show_mute_chat_options));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_phone_number), appConfig.getPrefBooleanById(R.bool.show_xmpp_phone_number));
		prefsBool.put(appConfig.getResourceName(R.bool.show_unknown_caller), appConfig.getPrefBooleanById(R.bool.show_unknown_caller));
		prefsBool.put(appConfig.getResourceName(R.bool.can_numbers_contain_alpha), appConfig.getPrefBooleanById(R.bool.can_numbers_contain_alpha));
		prefsBool.put(appConfig.getResourceName(R.bool.show_vcard_profile), appConfig.getPrefBooleanById(R.bool.show_vcard_profile));
		prefsBool.put(appConfig.getResourceName(R.bool.show_toolbar_loading_indicator), appConfig.getPrefBooleanById(R.bool.show_toolbar_loading_indicator));
		prefsBool.put(appConfig.getResourceName(R.bool.xmpp_enable_user_search), appConfig.getPrefBooleanById(R.bool.xmpp_enable_user_search));
		// This is the last of the 62 Boolean entries that putResourceValues also writes, in the
		// same order. A new setting added here without a matching line there gets no
		// resource-based entry.
		prefsBool.put(appConfig.getResourceName(R.bool.redirect_emergency_calls_to_default_dialer), appConfig.getPrefBooleanById(R.bool.redirect_emergency_calls_to_default_dialer));
		// The String settings start here: 29 in this block and 5 more after the blank line, 34 in
		// all. Values are copied as String with no parsing, trimming or validation. The port, the
		// ping interval and the size, duration and pixel limits below therefore stay text in this
		// map.
		prefsString.put(appConfig.getResourceName(R.string.url_in_app_billing), appConfig.getPrefStringById(R.string.url_in_app_billing));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_server), appConfig.getPrefStringById(R.string.xmpp_server));
		// xmpp_username and xmpp_password have no line in putResourceValues. Only this method ever
		// puts these two keys.
		prefsString.put(appConfig.getResourceName(R.string.xmpp_username), appConfig.getPrefStringById(R.string.xmpp_username));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_password), appConfig.getPrefStringById(R.string.xmpp_password));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_port), appConfig.getPrefStringById(R.string.xmpp_port));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_muc_server), appConfig.getPrefStringById(R.string.xmpp_muc_server));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_search_server), appConfig.getPrefStringById(R.string.xmpp_search_server));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_ping_interval), appConfig.getPrefStringById(R.string.xmpp_ping_interval));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_security_mode), appConfig.getPrefStringById(R.string.xmpp_security_mode));
		prefsString.put(appConfig.getResourceName(R.string.background_service_timeout), appConfig.getPrefStringById(R.string.background_service_timeout));
		prefsString.put(appConfig.getResourceName(R.string.gcm_keepalive_interval), appConfig.getPrefStringById(R.string.gcm_keepalive_interval));
		prefsString.put(appConfig.getResourceName(R.string.gcm_sender_id), appConfig.getPrefStringById(R.string.gcm_sender_id));
		// The country code is copied as whatever AppConfig returns. Its length and case are not
		// checked, and the same holds for language_2_letter_code further down.
		prefsString.put(appConfig.getResourceName(R.string.country_2_letter_code), appConfig.getPrefStringById(R.string.country_2_letter_code));
		prefsString.put(appConfig.getResourceName(R.string.contact_name_format), appConfig.getPrefStringById(R.string.contact_name_format));
		prefsString.put(appConfig.getResourceName(R.string.number_prefix), appConfig.getPrefStringById(R.string.number_prefix));
		// google_static_maps_key is copied like any other string. putResourceValues overwrites it
		// with the packaged resource value if it runs later on the same map.
		prefsString.put(appConfig.getResourceName(R.string.google_static_maps_key), appConfig.getPrefStringById(R.string.google_static_maps_key));
		prefsString.put(appConfig.getResourceName(R.string.more_tab_link_credentials), appConfig.getPrefStringById(R.string.more_tab_link_credentials));
		prefsString.put(appConfig.getResourceName(R.string.url_filesharing), appConfig.getPrefStringById(R.string.url_filesharing));
		prefsString.put(appConfig.getResourceName(R.string.language_2_letter_code), appConfig.getPrefStringById(R.string.language_2_letter_code));
		prefsString.put(appConfig.getResourceName(R.string.phone_dialpad_type), appConfig.getPrefStringById(R.string.phone_dialpad_type));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_video_compression_format), appConfig.getPrefStringById(R.string.filesharing_video_compression_format));
		// Here the notification sound is whatever AppConfig holds for this id. putResourceValues
		// ignores any resource value for it and stores the system notification-sound setting URI
		// instead, so the two methods can disagree on this one key.
		prefsString.put(appConfig.getResourceName(R.string.default_notification_sound), appConfig.getPrefStringById(R.string.default_notification_sound));
		// The audio, video and image limits are kept as strings. A value such as "0" or a
		// non-number is copied unchanged, because nothing here converts or bounds it.
		prefsString.put(appConfig.getResourceName(R.string.filesharing_audio_max_mb), appConfig.getPrefStringById(R.string.filesharing_audio_max_mb));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_audio_max_sec), appConfig.getPrefStringById(R.string.filesharing_audio_max_sec));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_video_max_sec), appConfig.getPrefStringById(R.string.filesharing_video_max_sec));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_video_max_mb), appConfig.getPrefStringById(R.string.filesharing_video_max_mb));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_image_max_edge_px), appConfig.getPrefStringById(R.string.filesharing_image_max_edge_px));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_image_preview_max_edge_px), appConfig.getPrefStringById(R.string.filesharing_image_preview_max_edge_px));
		// google_play_instance_id ends the block that mirrors the resource strings. It has no
		// counterpart in putResourceValues, so only this method writes it.
		prefsString.put(appConfig.getResourceName(R.string.google_play_instance_id), appConfig.getPrefStringById(R.string.google_play_instance_id));

		// These seven entries, two Boolean and five String, are written only by this method, with
		// one exception: app_version, which putResourceValues also writes from resources.
		prefsBool.put(appConfig.getResourceName(R.bool.account_created), appConfig.getPrefBooleanById(R.bool.account_created));
		prefsBool.put(appConfig.getResourceName(R.string.gcm_push_token_submitted), appConfig.getPrefBooleanById(R.string.gcm_push_token_submitted));
		// The app version here comes from AppConfig. If both methods write into the same map,
		// whichever runs last decides which version string remains.
		prefsString.put(appConfig.getResourceName(R.string.app_version), appConfig.getPrefStringById(R.string.app_version));
		prefsString.put(appConfig.getResourceName(R.string.gcm_registration_server), appConfig.getPrefStringById(R.string.gcm_registration_server));
		prefsString.put(appConfig.getResourceName(R.string.gcm_push_token), appConfig.getPrefStringById(R.string.gcm_push_token));
		// The entered number and the normalised number are stored as two unrelated strings. This
		// method does not derive one from the other.
		prefsString.put(appConfig.getResourceName(R.string.user_telephone_number), appConfig.getPrefStringById(R.string.user_telephone_number));
		prefsString.put(appConfig.getResourceName(R.string.user_normalized_telephone_number), appConfig.getPrefStringById(R.string.user_normalized_telephone_number));

		// Security settings
		prefsBool.put(appConfig.getResourceName(R.bool.enable_security_authentication), appConfig.getPrefBooleanById(R.bool.enable_security_authentication));
		// Together with the flag above, this is the last of the 66 Boolean puts in this method.
		// Neither security flag is written by putResourceValues.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_security_incoming_call), appConfig.getPrefBooleanById(R.bool.enable_security_incoming_call));
	}

	/**
	 * Copies the values defined in the app resources into the boolean and string preference maps.
	 */
	protected static void putResourceValues(AppConfig appConfig, Resources res, HashMap<String,Boolean> prefsBool, HashMap<String,String> prefsString) {
		// The same 62 Boolean keys appear in the same order as in putDefaultValues. Each value
		// comes from Resources.getBoolean, which resolves the bool for the current device
		// configuration, so qualified resource folders can change it. If an id has no value,
		// getBoolean throws Resources.NotFoundException, which propagates and leaves only the
		// entries put before it.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_xmpp), res.getBoolean(R.bool.enable_xmpp));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_sip), res.getBoolean(R.bool.enable_sip));
		prefsBool.put(appConfig.getResourceName(R.bool.use_gcm_keepalive), res.getBoolean(R.bool.use_gcm_keepalive));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_vcards), res.getBoolean(R.bool.show_xmpp_vcards));
		prefsBool.put(appConfig.getResourceName(R.bool.show_calllog_tab), res.getBoolean(R.bool.show_calllog_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_tab), res.getBoolean(R.bool.show_contacts_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_message_tab), res.getBoolean(R.bool.show_message_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_settings_tab), res.getBoolean(R.bool.show_settings_tab));
		// Resource bools are packaged with the app. This entry reflects the build-time value for
		// the current configuration, not the value AppConfig holds.
		prefsBool.put(appConfig.getResourceName(R.bool.show_debug_tab), res.getBoolean(R.bool.show_debug_tab));
		prefsBool.put(appConfig.getResourceName(R.bool.show_registration_notification), res.getBoolean(R.bool.show_registration_notification));
		prefsBool.put(appConfig.getResourceName(R.bool.show_registration_failed_notification), res.getBoolean(R.bool.show_registration_failed_notification));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_all_filter), res.getBoolean(R.bool.show_contacts_all_filter));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_favorites_filter), res.getBoolean(R.bool.show_contacts_favorites_filter));
		prefsBool.put(appConfig.getResourceName(R.bool.show_contacts_free_filter), res.getBoolean(R.bool.show_contacts_free_filter));
		prefsBool.put(appConfig.getResourceName(R.bool.dark_actionbar_icons), res.getBoolean(R.bool.dark_actionbar_icons));
		prefsBool.put(appConfig.getResourceName(R.bool.dark_actionmode_icons), res.getBoolean(R.bool.dark_actionmode_icons));
		// enable_gcm and use_gcm_keepalive are read from resources separately, and no value is
		// adjusted based on another.
		prefsBool.put(appConfig.getResourceName(R.bool.enable_gcm), res.getBoolean(R.bool.enable_gcm));
		prefsBool.put(appConfig.getResourceName(R.bool.normalise_num_app_out_call), res.getBoolean(R.bool.normalise_num_app_out_call));
		prefsBool.put(appConfig.getResourceName(R.bool.normalise_num_app_to_app_call), res.getBoolean(R.bool.normalise_num_app_to_app_call));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_xmpp_number_normalization), res.getBoolean(R.bool.enable_xmpp_number_normalization));
		prefsBool.put(appConfig.getResourceName(R.bool.show_actionbar_app_icon), res.getBoolean(R.bool.show_actionbar_app_icon));
		prefsBool.put(appConfig.getResourceName(R.bool.notification_private), res.getBoolean(R.bool.notification_private));
		prefsBool.put(appConfig.getResourceName(R.bool.show_notification_badge_counter), res.getBoolean(R.bool.show_notification_badge_counter));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_chat_attachments), res.getBoolean(R.bool.enable_chat_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_image_attachments), res.getBoolean(R.bool.enable_image_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_video_attachments), res.getBoolean(R.bool.enable_video_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_audio_attachments), res.getBoolean(R.bool.enable_audio_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_geo_attachments), res.getBoolean(R.bool.enable_geo_attachments));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_voice_number), res.getBoolean(R.bool.show_xmpp_voice_number));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_video_number), res.getBoolean(R.bool.show_xmpp_video_number));
		// The three mobile-data flags come straight from resources with no link between them, as
		// in putDefaultValues.
		prefsBool.put(appConfig.getResourceName(R.bool.use_gsm_data), res.getBoolean(R.bool.use_gsm_data));
		prefsBool.put(appConfig.getResourceName(R.bool.use_gsm_data_call), res.getBoolean(R.bool.use_gsm_data_call));
		prefsBool.put(appConfig.getResourceName(R.bool.use_gsm_data_chat), res.getBoolean(R.bool.use_gsm_data_chat));
		prefsBool.put(appConfig.getResourceName(R.bool.circular_icon_color_random_enabled), res.getBoolean(R.bool.circular_icon_color_random_enabled));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_auto_download_images), res.getBoolean(R.bool.filesharing_auto_download_images));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_auto_download_videos), res.getBoolean(R.bool.filesharing_auto_download_videos));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_auto_download_audio), res.getBoolean(R.bool.filesharing_auto_download_audio));
		prefsBool.put(appConfig.getResourceName(R.bool.filesharing_allow_sharing_externally), res.getBoolean(R.bool.filesharing_allow_sharing_externally));
		prefsBool.put(appConfig.getResourceName(R.bool.xmpp_show_join_public_room), res.getBoolean(R.bool.xmpp_show_join_public_room));
		prefsBool.put(appConfig.getResourceName(R.bool.phone_dialpad_allow_change_type), res.getBoolean(R.bool.phone_dialpad_allow_change_type));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_display_name_formatting), res.getBoolean(R.bool.enable_display_name_formatting));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_display_number_formatting), res.getBoolean(R.bool.enable_display_number_formatting));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_display_jid_formatting), res.getBoolean(R.bool.enable_display_jid_formatting));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_actions), res.getBoolean(R.bool.enable_notification_actions));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_lights), res.getBoolean(R.bool.enable_notification_lights));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_vibration), res.getBoolean(R.bool.enable_notification_vibration));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_notification_sound), res.getBoolean(R.bool.enable_notification_sound));
		prefsBool.put(appConfig.getResourceName(R.bool.contact_list_show_online_state), res.getBoolean(R.bool.contact_list_show_online_state));
		prefsBool.put(appConfig.getResourceName(R.bool.contact_list_show_online_state_text), res.getBoolean(R.bool.contact_list_show_online_state_text));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_dialpad_sound), res.getBoolean(R.bool.enable_dialpad_sound));
		prefsBool.put(appConfig.getResourceName(R.bool.enable_dtmf_sound), res.getBoolean(R.bool.enable_dtmf_sound));
		prefsBool.put(appConfig.getResourceName(R.bool.xmpp_and_sip_credentials_equal), res.getBoolean(R.bool.xmpp_and_sip_credentials_equal));
		// With config_wizard_completed on the next line, the wizard state here is the packaged
		// resource value. A map filled only by this method never carries the AppConfig value that
		// putDefaultValues copies.
		prefsBool.put(appConfig.getResourceName(R.bool.show_config_wizard), res.getBoolean(R.bool.show_config_wizard));
		prefsBool.put(appConfig.getResourceName(R.bool.config_wizard_completed), res.getBoolean(R.bool.config_wizard_completed));
		prefsBool.put(appConfig.getResourceName(R.bool.show_mute_chat_options), res.getBoolean(R.bool.show_mute_chat_options));
		prefsBool.put(appConfig.getResourceName(R.bool.show_xmpp_phone_number), res.getBoolean(R.bool.show_xmpp_phone_number));
		prefsBool.put(appConfig.getResourceName(R.bool.show_unknown_caller), res.getBoolean(R.bool.show_unknown_caller));
		prefsBool.put(appConfig.getResourceName(R.bool.can_numbers_contain_alpha), res.getBoolean(R.bool.can_numbers_contain_alpha));
		prefsBool.put(appConfig.getResourceName(R.bool.show_vcard_profile), res.getBoolean(R.bool.show_vcard_profile));
		prefsBool.put(appConfig.getResourceName(R.bool.show_toolbar_loading_indicator), res.getBoolean(R.bool.show_toolbar_loading_indicator));
		prefsBool.put(appConfig.getResourceName(R.bool.xmpp_enable_user_search), res.getBoolean(R.bool.xmpp_enable_user_search));
		// This is the last resource Boolean. account_created, gcm_push_token_submitted and the two
		// security flags get no line here, so any values the caller already stored under those
		// four keys stay untouched.
		prefsBool.put(appConfig.getResourceName(R.bool.redirect_emergency_calls_to_default_dialer), res.getBoolean(R.bool.redirect_emergency_calls_to_default_dialer));

		// The next 26 String entries come from Resources.getString, which returns the string for
		// the current configuration, so locale-specific resources can change them. One more entry,
		// the notification sound, follows from system settings. The seven String keys that only
		// putDefaultValues writes keep whatever the caller stored.
		prefsString.put(appConfig.getResourceName(R.string.url_in_app_billing), res.getString(R.string.url_in_app_billing));
		// The port is taken as resource text and stored unparsed, like the other numeric-looking
		// strings that follow.
		prefsString.put(appConfig.getResourceName(R.string.xmpp_port), res.getString(R.string.xmpp_port));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_muc_server), res.getString(R.string.xmpp_muc_server));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_search_server), res.getString(R.string.xmpp_search_server));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_ping_interval), res.getString(R.string.xmpp_ping_interval));
		prefsString.put(appConfig.getResourceName(R.string.xmpp_security_mode), res.getString(R.string.xmpp_security_mode));
		prefsString.put(appConfig.getResourceName(R.string.background_service_timeout), res.getString(R.string.background_service_timeout));
		prefsString.put(appConfig.getResourceName(R.string.gcm_keepalive_interval), res.getString(R.string.gcm_keepalive_interval));
		// The sender id comes from the packaged string. An empty resource string is stored as an
		// empty value, not skipped.
		prefsString.put(appConfig.getResourceName(R.string.gcm_sender_id), res.getString(R.string.gcm_sender_id));
		prefsString.put(appConfig.getResourceName(R.string.country_2_letter_code), res.getString(R.string.country_2_letter_code));
		prefsString.put(appConfig.getResourceName(R.string.contact_name_format), res.getString(R.string.contact_name_format));
		prefsString.put(appConfig.getResourceName(R.string.number_prefix), res.getString(R.string.number_prefix));
		prefsString.put(appConfig.getResourceName(R.string.google_static_maps_key), res.getString(R.string.google_static_maps_key));
		prefsString.put(appConfig.getResourceName(R.string.more_tab_link_credentials), res.getString(R.string.more_tab_link_credentials));
		prefsString.put(appConfig.getResourceName(R.string.url_filesharing), res.getString(R.string.url_filesharing));
		// The language code is itself a resource, so a locale-qualified string file can give a
		// different value on each device language.
		prefsString.put(appConfig.getResourceName(R.string.language_2_letter_code), res.getString(R.string.language_2_letter_code));
		prefsString.put(appConfig.getResourceName(R.string.phone_dialpad_type), res.getString(R.string.phone_dialpad_type));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_video_compression_format), res.getString(R.string.filesharing_video_compression_format));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_audio_max_mb), res.getString(R.string.filesharing_audio_max_mb));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_audio_max_sec), res.getString(R.string.filesharing_audio_max_sec));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_video_max_sec), res.getString(R.string.filesharing_video_max_sec));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_video_max_mb), res.getString(R.string.filesharing_video_max_mb));
		// The two pixel limits are stored as resource text. Any conversion to numbers must happen
		// where the map is read.
		prefsString.put(appConfig.getResourceName(R.string.filesharing_image_max_edge_px), res.getString(R.string.filesharing_image_max_edge_px));
		prefsString.put(appConfig.getResourceName(R.string.filesharing_image_preview_max_edge_px), res.getString(R.string.filesharing_image_preview_max_edge_px));
		// app_version here is the packaged string resource, while putDefaultValues reads it from
		// AppConfig. On a shared map, call order picks the survivor.
		prefsString.put(appConfig.getResourceName(R.string.app_version), res.getString(R.string.app_version));
		// xmpp_server comes last here but second in putDefaultValues. The position has no effect
		// on the map; only repeated keys make the sequence matter.
		prefsString.put(appConfig.getResourceName(R.string.xmpp_server), res.getString(R.string.xmpp_server));

		// The default notification sound comes from the system setting
		prefsString.put(appConfig.getResourceName(R.string.default_notification_sound), Settings.System.getUriFor("notification_sound").toString());
	}


}
