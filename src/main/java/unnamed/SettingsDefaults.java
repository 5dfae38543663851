/*
 * Fills two caller-supplied maps, one of Boolean and one of String settings, with default values
 * under fixed preference keys. loadStoreDefaults copies the values AppConfig already holds, and
 * loadResourceDefaults and loadAllCodecs read them from Android resources. Both full loaders write
 * the same Boolean keys. The store loader writes seven String keys that the resource loader does
 * not. Codec priorities go into the String map under keys of the form
 * codec_priority_<level>_<index>, with one series for each of the four CodecQuality levels. Every
 * write is a HashMap.put, so filling one map from several loaders keeps whichever value was
 * written last for each key.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.vtr.softphone.R;

/**
 * Static loaders that share one key scheme, so maps built from stored settings and maps built from
 * resources can be compared or merged key by key; the two protected loaders can be called only
 * from this package.
 */
public final class SettingsDefaults {

    /**
     * Reads each setting back from cfg under the same key it is stored under, so every map key
     * equals the preference key passed to getPrefBoolean or getPrefString. Entries already in
     * either map are replaced, and new keys are added. Nothing is validated or converted here:
     * whatever cfg returns for a key is stored as it is. The codec series are appended last, and
     * each is cut off at its first missing index.
     */
    protected static void loadStoreDefaults(final AppConfig cfg, final HashMap<String, Boolean> boolDefaults, final HashMap<String, String> stringDefaults) {
        // has_been_quit is the one entry not taken from cfg; it is always reset to false, just as
        // loadResourceDefaults does.
        boolDefaults.put("has_been_quit", false);
        // Each Boolean key below mirrors one written by loadResourceDefaults, so adding a flag
        // means adding it to both loaders under the same key.
        boolDefaults.put("lock_wifi", cfg.getPrefBoolean("lock_wifi"));
        boolDefaults.put("lock_wifi_perfs", cfg.getPrefBoolean("lock_wifi_perfs"));
        boolDefaults.put("use_ipv6", cfg.getPrefBoolean("use_ipv6"));
        boolDefaults.put("enable_dns_srv", cfg.getPrefBoolean("enable_dns_srv"));
        boolDefaults.put("enable_ice", cfg.getPrefBoolean("enable_ice"));
        boolDefaults.put("enable_turn", cfg.getPrefBoolean("enable_turn"));
        boolDefaults.put("enable_stun", cfg.getPrefBoolean("enable_stun"));
        boolDefaults.put("enable_qos", cfg.getPrefBoolean("enable_qos"));
        boolDefaults.put("use_compact_form", cfg.getPrefBoolean("use_compact_form"));
        boolDefaults.put("force_no_update", cfg.getPrefBoolean("force_no_update"));
        boolDefaults.put("echo_cancellation", cfg.getPrefBoolean("echo_cancellation"));
        boolDefaults.put("enable_vad", cfg.getPrefBoolean("enable_vad"));
        boolDefaults.put("use_soft_volume", cfg.getPrefBoolean("use_soft_volume"));
        boolDefaults.put("use_routing_api", cfg.getPrefBoolean("use_routing_api"));
        boolDefaults.put("use_mode_api", cfg.getPrefBoolean("use_mode_api"));
        boolDefaults.put("has_io_queue", cfg.getPrefBoolean("has_io_queue"));
        boolDefaults.put("set_audio_generate_tone", cfg.getPrefBoolean("set_audio_generate_tone"));
        boolDefaults.put("use_webrtc_hack", cfg.getPrefBoolean("use_webrtc_hack"));
        boolDefaults.put("do_focus_audio", cfg.getPrefBoolean("do_focus_audio"));
        boolDefaults.put("auto_connect_bluetooth", cfg.getPrefBoolean("auto_connect_bluetooth"));
        boolDefaults.put("auto_connect_speaker", cfg.getPrefBoolean("auto_connect_speaker"));
        boolDefaults.put("auto_detect_speaker", cfg.getPrefBoolean("auto_detect_speaker"));
        boolDefaults.put("restart_aud_on_routing_change", cfg.getPrefBoolean("restart_aud_on_routing_change"));
        boolDefaults.put("setup_audio_before_init", cfg.getPrefBoolean("setup_audio_before_init"));
        boolDefaults.put("keep_awake_incall", cfg.getPrefBoolean("keep_awake_incall"));
        boolDefaults.put("invert_proximity_sensor", cfg.getPrefBoolean("invert_proximity_sensor"));
        boolDefaults.put("use_partial_wake_lock", cfg.getPrefBoolean("use_partial_wake_lock"));
        boolDefaults.put("integrate_with_native_dialer", cfg.getPrefBoolean("integrate_with_native_dialer"));
        boolDefaults.put("log_use_direct_file", cfg.getPrefBoolean("log_use_direct_file"));
        boolDefaults.put("support_multiple_calls", cfg.getPrefBoolean("support_multiple_calls"));
        boolDefaults.put("use_video", cfg.getPrefBoolean("use_video"));
        boolDefaults.put("tls_verify_server", cfg.getPrefBoolean("tls_verify_server"));
        boolDefaults.put("tls_verify_client", cfg.getPrefBoolean("tls_verify_client"));
        boolDefaults.put("account_active", cfg.getPrefBoolean("account_active"));
        boolDefaults.put("allow_contact_rewrite", cfg.getPrefBoolean("allow_contact_rewrite"));
        boolDefaults.put("use_rfc5626", cfg.getPrefBoolean("use_rfc5626"));
        boolDefaults.put("mwi_enabled", cfg.getPrefBoolean("mwi_enabled"));
        boolDefaults.put("broadcast_all_codecs", cfg.getPrefBoolean("broadcast_all_codecs"));
        boolDefaults.put("try_clean_reg", cfg.getPrefBoolean("try_clean_reg"));
        boolDefaults.put("sip_publish_enabled", cfg.getPrefBoolean("sip_publish_enabled"));
        boolDefaults.put("vid_auto_show", cfg.getPrefBoolean("vid_auto_show"));
        boolDefaults.put("vid_auto_transmit", cfg.getPrefBoolean("vid_auto_transmit"));
        boolDefaults.put("vid_preview_window_native", cfg.getPrefBoolean("vid_preview_window_native"));
        boolDefaults.put("vid_offer_on_outgoing_call", cfg.getPrefBoolean("vid_offer_on_outgoing_call"));
        boolDefaults.put("vid_offer_on_incoming_call", cfg.getPrefBoolean("vid_offer_on_incoming_call"));
        boolDefaults.put("vid_offer_on_reinvite", cfg.getPrefBoolean("vid_offer_on_reinvite"));
        boolDefaults.put("vid_include_disabled_media", cfg.getPrefBoolean("vid_include_disabled_media"));
        boolDefaults.put("support_transfer_calls", cfg.getPrefBoolean("support_transfer_calls"));
        boolDefaults.put("support_hold_calls", cfg.getPrefBoolean("support_hold_calls"));
        boolDefaults.put("bandwidth_tias_in_sdp", cfg.getPrefBoolean("bandwidth_tias_in_sdp"));
        boolDefaults.put("show_sip_display_name", cfg.getPrefBoolean("show_sip_display_name"));

        // String settings keep their raw form, ports and timeouts included, so parsing into
        // numbers is left to whoever reads the map.
        stringDefaults.put("user_agent", cfg.getPrefString("user_agent"));
        // use_zrtp is read here, but loadResourceDefaults writes no default for it, so a map
        // filled only from resources has no use_zrtp key.
        stringDefaults.put("use_srtp", cfg.getPrefString("use_srtp"));
        stringDefaults.put("use_zrtp", cfg.getPrefString("use_zrtp"));
        stringDefaults.put("network_transport_type", cfg.getPrefString("network_transport_type"));
        stringDefaults.put("sip_server_port", cfg.getPrefString("sip_server_port"));
        stringDefaults.put("sip_proxy_server_port", cfg.getPrefString("sip_proxy_server_port"));
        stringDefaults.put("keep_alive_interval_wifi", cfg.getPrefString("keep_alive_interval_wifi"));
        stringDefaults.put("keep_alive_interval_mobile", cfg.getPrefString("keep_alive_interval_mobile"));
        stringDefaults.put("tcp_keep_alive_interval_wifi", cfg.getPrefString("tcp_keep_alive_interval_wifi"));
        stringDefaults.put("tcp_keep_alive_interval_mobile", cfg.getPrefString("tcp_keep_alive_interval_mobile"));
        stringDefaults.put("tls_keep_alive_interval_wifi", cfg.getPrefString("tls_keep_alive_interval_wifi"));
        stringDefaults.put("tls_keep_alive_interval_mobile", cfg.getPrefString("tls_keep_alive_interval_mobile"));
        stringDefaults.put("network_rtp_port", cfg.getPrefString("network_rtp_port"));
        stringDefaults.put("override_nameserver", cfg.getPrefString("override_nameserver"));
        stringDefaults.put("timer_min_se", cfg.getPrefString("timer_min_se"));
        stringDefaults.put("timer_sess_expires", cfg.getPrefString("timer_sess_expires"));
        stringDefaults.put("tsx_t1_timeout", cfg.getPrefString("tsx_t1_timeout"));
        stringDefaults.put("tsx_t2_timeout", cfg.getPrefString("tsx_t2_timeout"));
        stringDefaults.put("tsx_t4_timeout", cfg.getPrefString("tsx_t4_timeout"));
        stringDefaults.put("tsx_td_timeout", cfg.getPrefString("tsx_td_timeout"));
        stringDefaults.put("bits_per_sample", cfg.getPrefString("bits_per_sample"));
        stringDefaults.put("thread_count", cfg.getPrefString("thread_count"));
        stringDefaults.put("snd_auto_close_time", cfg.getPrefString("snd_auto_close_time"));
        stringDefaults.put("echo_cancellation_tail", cfg.getPrefString("echo_cancellation_tail"));
        stringDefaults.put("echo_mode", cfg.getPrefString("echo_mode"));
        stringDefaults.put("snd_media_quality", cfg.getPrefString("snd_media_quality"));
        stringDefaults.put("sound_channel_count", cfg.getPrefString("sound_channel_count"));
        stringDefaults.put("clock_rate", cfg.getPrefString("clock_rate"));
        stringDefaults.put("snd_clock_rate", cfg.getPrefString("snd_clock_rate"));
        stringDefaults.put("snd_ptime", cfg.getPrefString("snd_ptime"));
        stringDefaults.put("sip_audio_mode", cfg.getPrefString("sip_audio_mode"));
        stringDefaults.put("micro_source", cfg.getPrefString("micro_source"));
        stringDefaults.put("audio_implementation", cfg.getPrefString("audio_implementation"));
        stringDefaults.put("stun_server", cfg.getPrefString("stun_server"));
        stringDefaults.put("turn_server", cfg.getPrefString("turn_server"));
        stringDefaults.put("turn_username", cfg.getPrefString("turn_username"));
        stringDefaults.put("turn_password", cfg.getPrefString("turn_password"));
        stringDefaults.put("network_tls_server_name", cfg.getPrefString("network_tls_server_name"));
        stringDefaults.put("ca_list_file", cfg.getPrefString("ca_list_file"));
        stringDefaults.put("cert_file", cfg.getPrefString("cert_file"));
        stringDefaults.put("privkey_file", cfg.getPrefString("privkey_file"));
        stringDefaults.put("tls_password", cfg.getPrefString("tls_password"));
        stringDefaults.put("tls_method", cfg.getPrefString("tls_method"));
        stringDefaults.put("network_route_polling", cfg.getPrefString("network_route_polling"));
        stringDefaults.put("dscp_val", cfg.getPrefString("dscp_val"));
        stringDefaults.put("dtmf_mode", cfg.getPrefString("dtmf_mode"));
        stringDefaults.put("default_caller_id", cfg.getPrefString("default_caller_id"));
        stringDefaults.put("ringtone", cfg.getPrefString("ringtone"));
        // account_uuid exists only in this loader; the resource loader has no resource default for
        // it.
        stringDefaults.put("account_uuid", cfg.getPrefString("account_uuid"));
        stringDefaults.put("account_priority", cfg.getPrefString("account_priority"));
        stringDefaults.put("reg_timeout", cfg.getPrefString("reg_timeout"));
        stringDefaults.put("pidf_tuple_id", cfg.getPrefString("pidf_tuple_id"));
        stringDefaults.put("reg_delay_before_refresh", cfg.getPrefString("reg_delay_before_refresh"));
        stringDefaults.put("force_contact", cfg.getPrefString("force_contact"));
        stringDefaults.put("sip_uri_scheme", cfg.getPrefString("sip_uri_scheme"));
        // sip_server is written by both loaders, whereas the username and password below come only
        // from cfg.
        stringDefaults.put("sip_server", cfg.getPrefString("sip_server"));
        // sip_username and sip_password are store-only keys; a resource-filled map lacks them
        // entirely rather than holding empty values.
        stringDefaults.put("sip_username", cfg.getPrefString("sip_username"));
        stringDefaults.put("sip_password", cfg.getPrefString("sip_password"));
        stringDefaults.put("sip_proxy_servers", cfg.getPrefString("sip_proxy_servers"));
        stringDefaults.put("sip_reg_use_proxy", cfg.getPrefString("sip_reg_use_proxy"));
        stringDefaults.put("sip_realm", cfg.getPrefString("sip_realm"));
        stringDefaults.put("cred_scheme", cfg.getPrefString("cred_scheme"));
        stringDefaults.put("cred_datatype", cfg.getPrefString("cred_datatype"));
        stringDefaults.put("sip_voicemail_number", cfg.getPrefString("sip_voicemail_number"));
        stringDefaults.put("rfc5626_reg_id", cfg.getPrefString("rfc5626_reg_id"));
        // account_id, reg_uri and rfc5626_instance_id are also store-only, so they appear only
        // when this loader is used.
        stringDefaults.put("account_id", cfg.getPrefString("account_id"));
        stringDefaults.put("reg_uri", cfg.getPrefString("reg_uri"));
        stringDefaults.put("rfc5626_instance_id", cfg.getPrefString("rfc5626_instance_id"));
        stringDefaults.put("contact_rewrite_method", cfg.getPrefString("contact_rewrite_method"));
        stringDefaults.put("vid_preview_window_dimension", cfg.getPrefString("vid_preview_window_dimension"));
        stringDefaults.put("vid_default_camera_id", cfg.getPrefString("vid_default_camera_id"));
        stringDefaults.put("vid_camera_img_format", cfg.getPrefString("vid_camera_img_format"));
        stringDefaults.put("vid_h264_profile", cfg.getPrefString("vid_h264_profile"));
        stringDefaults.put("video_resolution_excellent", cfg.getPrefString("video_resolution_excellent"));
        stringDefaults.put("video_resolution_good", cfg.getPrefString("video_resolution_good"));
        stringDefaults.put("video_resolution_moderate", cfg.getPrefString("video_resolution_moderate"));
        stringDefaults.put("video_resolution_poor", cfg.getPrefString("video_resolution_poor"));
        stringDefaults.put("supported_count_concurrent_calls", cfg.getPrefString("supported_count_concurrent_calls"));
        stringDefaults.put("snd_mic_level", cfg.getPrefString("snd_mic_level"));
        stringDefaults.put("snd_bt_mic_level", cfg.getPrefString("snd_bt_mic_level"));
        stringDefaults.put("snd_speaker_level", cfg.getPrefString("snd_speaker_level"));
        stringDefaults.put("snd_bt_speaker_level", cfg.getPrefString("snd_bt_speaker_level"));
        stringDefaults.put("snd_stream_level", cfg.getPrefString("snd_stream_level"));
        stringDefaults.put("account_display_name", cfg.getPrefString("account_display_name"));

        // The four levels produce disjoint key ranges, because the level is part of each key, so
        // the order of these calls does not change the result.
        SettingsDefaults.loadCodecPriorities(cfg, stringDefaults, CodecQuality.Level.EXCELLENT);
        SettingsDefaults.loadCodecPriorities(cfg, stringDefaults, CodecQuality.Level.GOOD);
        SettingsDefaults.loadCodecPriorities(cfg, stringDefaults, CodecQuality.Level.MODERATE);
        SettingsDefaults.loadCodecPriorities(cfg, stringDefaults, CodecQuality.Level.POOR);
    }

    /**
     * Fills the maps from packaged resources, mapping each preference key to a resource id that
     * often has a different name. The map key, not the resource name, is what must match
     * loadStoreDefaults. Any missing resource id makes the Resources getter throw
     * Resources.NotFoundException, and puts made before it remain in the maps.
     */
    protected static void loadResourceDefaults(final Resources res, HashMap<String, Boolean> boolDefaults, HashMap<String, String> stringDefaults) {
        // Keys mirror loadStoreDefaults one for one on the Boolean side, and the Boolean puts run
        // in the same order.
        boolDefaults.put("lock_wifi", res.getBoolean(R.bool.lock_wifi));
        boolDefaults.put("lock_wifi_perfs", res.getBoolean(R.bool.lock_wifi_perfs));
        boolDefaults.put("use_ipv6", res.getBoolean(R.bool.use_ipv6));
        boolDefaults.put("enable_dns_srv", res.getBoolean(R.bool.enable_dns_srv));
        boolDefaults.put("enable_ice", res.getBoolean(R.bool.enable_ice));
        boolDefaults.put("enable_turn", res.getBoolean(R.bool.enable_turn));
        boolDefaults.put("enable_stun", res.getBoolean(R.bool.enable_stun));
        boolDefaults.put("enable_qos", res.getBoolean(R.bool.enable_qos));
        boolDefaults.put("use_compact_form", res.getBoolean(R.bool.use_compact_form));
        boolDefaults.put("force_no_update", res.getBoolean(R.bool.force_no_update));
        boolDefaults.put("echo_cancellation", res.getBoolean(R.bool.echo_cancellation));
        boolDefaults.put("enable_vad", res.getBoolean(R.bool.enable_vad));
        boolDefaults.put("use_soft_volume", res.getBoolean(R.bool.use_soft_volume));
        boolDefaults.put("use_routing_api", res.getBoolean(R.bool.use_routing_api));
        boolDefaults.put("use_mode_api", res.getBoolean(R.bool.use_mode_api));
        boolDefaults.put("has_io_queue", res.getBoolean(R.bool.has_io_queue));
        boolDefaults.put("set_audio_generate_tone", res.getBoolean(R.bool.set_audio_generate_tone));
        boolDefaults.put("use_webrtc_hack", res.getBoolean(R.bool.use_webrtc_hack));
        boolDefaults.put("do_focus_audio", res.getBoolean(R.bool.do_focus_audio));
        boolDefaults.put("auto_connect_bluetooth", res.getBoolean(R.bool.auto_connect_bluetooth));
        boolDefaults.put("auto_connect_speaker", res.getBoolean(R.bool.auto_connect_speaker));
        boolDefaults.put("auto_detect_speaker", res.getBoolean(R.bool.auto_detect_speaker));
        // Resource names can differ from keys. For example, the key restart_aud_on_routing_change
        // takes its value from restart_audio_on_routing_changes, so renaming a resource must not
        // touch the map key.
        boolDefaults.put("restart_aud_on_routing_change", res.getBoolean(R.bool.restart_audio_on_routing_changes));
        boolDefaults.put("setup_audio_before_init", res.getBoolean(R.bool.setup_audio_before_init));
        // keep_awake_incall, integrate_with_native_dialer, log_use_direct_file, use_rfc5626,
        // try_clean_reg and sip_publish_enabled likewise read resources with different names.
        boolDefaults.put("keep_awake_incall", res.getBoolean(R.bool.keep_awake_in_call));
        boolDefaults.put("invert_proximity_sensor", res.getBoolean(R.bool.invert_proximity_sensor));
        boolDefaults.put("use_partial_wake_lock", res.getBoolean(R.bool.use_partial_wake_lock));
        boolDefaults.put("integrate_with_native_dialer", res.getBoolean(R.bool.integrate_with_dialer));
        boolDefaults.put("log_use_direct_file", res.getBoolean(R.bool.log_to_file));
        boolDefaults.put("support_multiple_calls", res.getBoolean(R.bool.support_multiple_calls));
        boolDefaults.put("use_video", res.getBoolean(R.bool.use_video));
        boolDefaults.put("tls_verify_server", res.getBoolean(R.bool.tls_verify_server));
        boolDefaults.put("tls_verify_client", res.getBoolean(R.bool.tls_verify_client));
        boolDefaults.put("account_active", res.getBoolean(R.bool.account_active));
        boolDefaults.put("allow_contact_rewrite", res.getBoolean(R.bool.allow_contact_rewrite));
        boolDefaults.put("use_rfc5626", res.getBoolean(R.bool.use_rfc_5626));
        boolDefaults.put("mwi_enabled", res.getBoolean(R.bool.mwi_enabled));
        boolDefaults.put("broadcast_all_codecs", res.getBoolean(R.bool.broadcast_all_codecs));
        boolDefaults.put("try_clean_reg", res.getBoolean(R.bool.try_clean_registers));
        boolDefaults.put("sip_publish_enabled", res.getBoolean(R.bool.publish_enabled));
        boolDefaults.put("vid_auto_show", res.getBoolean(R.bool.vid_auto_show));
        boolDefaults.put("vid_auto_transmit", res.getBoolean(R.bool.vid_auto_transmit));
        boolDefaults.put("vid_preview_window_native", res.getBoolean(R.bool.vid_preview_window_native));
        boolDefaults.put("vid_offer_on_outgoing_call", res.getBoolean(R.bool.vid_offer_on_outgoing_call));
        boolDefaults.put("vid_offer_on_incoming_call", res.getBoolean(R.bool.vid_offer_on_incoming_call));
        boolDefaults.put("vid_offer_on_reinvite", res.getBoolean(R.bool.vid_offer_on_reinvite));
        boolDefaults.put("vid_include_disabled_media", res.getBoolean(R.bool.vid_include_disabled_media));
        boolDefaults.put("support_transfer_calls", res.getBoolean(R.bool.support_transfer_calls));
        boolDefaults.put("support_hold_calls", res.getBoolean(R.bool.support_hold_calls));
        boolDefaults.put("bandwidth_tias_in_sdp", res.getBoolean(R.bool.bandwidth_tias_in_sdp));
        boolDefaults.put("show_sip_display_name", res.getBoolean(R.bool.show_sip_display_name));

        // The String defaults cover every store String key except use_zrtp, account_uuid,
        // sip_username, sip_password, account_id, reg_uri and rfc5626_instance_id.
        stringDefaults.put("user_agent", res.getString(R.string.user_agent));
        stringDefaults.put("use_srtp", res.getString(R.string.use_srtp));
        // network_transport_type comes from transport_type, and the keep-alive keys without a
        // protocol prefix come from the udp_ resources, so the key name alone does not identify
        // the resource.
        stringDefaults.put("network_transport_type", res.getString(R.string.transport_type));
        stringDefaults.put("sip_server_port", res.getString(R.string.sip_server_port));
        stringDefaults.put("sip_proxy_server_port", res.getString(R.string.sip_proxy_server_port));
        stringDefaults.put("keep_alive_interval_wifi", res.getString(R.string.udp_keep_alive_interval_wifi));
        stringDefaults.put("keep_alive_interval_mobile", res.getString(R.string.udp_keep_alive_interval_mobile));
        stringDefaults.put("tcp_keep_alive_interval_wifi", res.getString(R.string.tcp_keep_alive_interval_wifi));
        stringDefaults.put("tcp_keep_alive_interval_mobile", res.getString(R.string.tcp_keep_alive_interval_mobile));
        stringDefaults.put("tls_keep_alive_interval_wifi", res.getString(R.string.tls_keep_alive_interval_wifi));
        stringDefaults.put("tls_keep_alive_interval_mobile", res.getString(R.string.tls_keep_alive_interval_mobile));
        stringDefaults.put("network_rtp_port", res.getString(R.string.rtp_port));
        stringDefaults.put("override_nameserver", res.getString(R.string.override_nameserver));
        stringDefaults.put("timer_min_se", res.getString(R.string.timer_min_session));
        stringDefaults.put("timer_sess_expires", res.getString(R.string.timer_session_expires));
        stringDefaults.put("tsx_t1_timeout", res.getString(R.string.tsx_t1_timeout));
        stringDefaults.put("tsx_t2_timeout", res.getString(R.string.tsx_t2_timeout));
        stringDefaults.put("tsx_t4_timeout", res.getString(R.string.tsx_t4_timeout));
        stringDefaults.put("tsx_td_timeout", res.getString(R.string.tsx_td_timeout));
        stringDefaults.put("bits_per_sample", res.getString(R.string.bits_per_sample));
        stringDefaults.put("thread_count", res.getString(R.string.thread_count));
        stringDefaults.put("snd_auto_close_time", res.getString(R.string.sound_auto_close_time));
        stringDefaults.put("echo_cancellation_tail", res.getString(R.string.echo_cancellation_tail));
        stringDefaults.put("echo_mode", res.getString(R.string.echo_mode));
        stringDefaults.put("snd_media_quality", res.getString(R.string.sound_media_quality));
        stringDefaults.put("sound_channel_count", res.getString(R.string.sound_channel_count));
        stringDefaults.put("clock_rate", res.getString(R.string.clock_rate));
        stringDefaults.put("snd_clock_rate", res.getString(R.string.sound_clock_rate));
        stringDefaults.put("snd_ptime", res.getString(R.string.sound_ptime));
        stringDefaults.put("sip_audio_mode", res.getString(R.string.sip_audio_mode));
        stringDefaults.put("micro_source", res.getString(R.string.micro_source));
        stringDefaults.put("audio_implementation", res.getString(R.string.audio_implementation));
        stringDefaults.put("stun_server", res.getString(R.string.stun_server));
        stringDefaults.put("turn_server", res.getString(R.string.turn_server));
        stringDefaults.put("turn_username", res.getString(R.string.turn_username));
        stringDefaults.put("turn_password", res.getString(R.string.turn_password));
        stringDefaults.put("network_tls_server_name", res.getString(R.string.tls_server_name));
        stringDefaults.put("ca_list_file", res.getString(R.string.ca_list_file));
        stringDefaults.put("cert_file", res.getString(R.string.cert_file));
        stringDefaults.put("privkey_file", res.getString(R.string.privatekey_file));
        stringDefaults.put("tls_password", res.getString(R.string.tls_password));
        stringDefaults.put("tls_method", res.getString(R.string.tls_method));
        stringDefaults.put("network_route_polling", res.getString(R.string.network_routes_polling));
        stringDefaults.put("dscp_val", res.getString(R.string.dscp_val));
        stringDefaults.put("dtmf_mode", res.getString(R.string.dtmf_mode));
        stringDefaults.put("default_caller_id", res.getString(R.string.default_caller_id));
        stringDefaults.put("ringtone", res.getString(R.string.ringtone));
        stringDefaults.put("account_priority", res.getString(R.string.account_priority));
        stringDefaults.put("reg_timeout", res.getString(R.string.reg_timeout));
        stringDefaults.put("pidf_tuple_id", res.getString(R.string.pidf_tuple_id));
        stringDefaults.put("reg_delay_before_refresh", res.getString(R.string.reg_delay_before_refresh));
        stringDefaults.put("force_contact", res.getString(R.string.force_contact));
        stringDefaults.put("sip_uri_scheme", res.getString(R.string.sip_uri_scheme));
        stringDefaults.put("sip_proxy_servers", res.getString(R.string.sip_proxy_server));
        stringDefaults.put("sip_reg_use_proxy", res.getString(R.string.reg_use_proxy));
        stringDefaults.put("sip_realm", res.getString(R.string.sip_realm));
        stringDefaults.put("cred_scheme", res.getString(R.string.cred_scheme));
        stringDefaults.put("cred_datatype", res.getString(R.string.cred_datatype));
        stringDefaults.put("sip_voicemail_number", res.getString(R.string.sip_voicemail_number));
        stringDefaults.put("rfc5626_reg_id", res.getString(R.string.rfc_5626_reg_id));
        stringDefaults.put("contact_rewrite_method", res.getString(R.string.contact_rewrite_method));
        stringDefaults.put("vid_preview_window_dimension", res.getString(R.string.vid_preview_window_dimension));
        stringDefaults.put("vid_default_camera_id", res.getString(R.string.vid_default_camera_id));
        stringDefaults.put("vid_camera_img_format", res.getString(R.string.vid_camera_img_format));
        stringDefaults.put("vid_h264_profile", res.getString(R.string.vid_h264_profile));
        stringDefaults.put("video_resolution_excellent", res.getString(R.string.video_resolution_excellent));
        stringDefaults.put("video_resolution_good", res.getString(R.string.video_resolution_good));
        stringDefaults.put("video_resolution_moderate", res.getString(R.string.video_resolution_moderate));
        stringDefaults.put("video_resolution_poor", res.getString(R.string.video_resolution_poor));
        stringDefaults.put("supported_count_concurrent_calls", res.getString(R.string.supported_count_concurrent_calls));
        stringDefaults.put("snd_mic_level", res.getString(R.string.sound_mic_level));
        stringDefaults.put("snd_bt_mic_level", res.getString(R.string.sound_bt_mic_level));
        stringDefaults.put("snd_speaker_level", res.getString(R.string.sound_speaker_level));
        stringDefaults.put("snd_bt_speaker_level", res.getString(R.string.sound_bt_speaker_level));
        stringDefaults.put("snd_stream_level", res.getString(R.string.sound_stream_level));
        stringDefaults.put("account_display_name", res.getString(R.string.account_display_name));
        // sip_server is written last here but early in loadStoreDefaults; order does not matter,
        // because each key is written exactly once per call.
        stringDefaults.put("sip_server", res.getString(R.string.sip_server));

        // has_been_quit has no resource and is forced to false, matching the store loader, so both
        // paths start with the flag cleared.
        boolDefaults.put("has_been_quit", false);

        // Codec arrays become indexed priority entries; see loadCodecArray for how array positions
        // turn into key suffixes.
        SettingsDefaults.loadCodecArray(res, stringDefaults, R.array.audio_codec_excellent, CodecQuality.Level.EXCELLENT);
        SettingsDefaults.loadCodecArray(res, stringDefaults, R.array.audio_codec_good, CodecQuality.Level.GOOD);
        SettingsDefaults.loadCodecArray(res, stringDefaults, R.array.audio_codec_moderate, CodecQuality.Level.MODERATE);
        SettingsDefaults.loadCodecArray(res, stringDefaults, R.array.audio_codec_poor, CodecQuality.Level.POOR);
    }

    /**
     * Public entry point that writes only the resource codec priority series for all four levels
     * into defaults, touching no other keys. It is useful when a map needs codec defaults without
     * the rest of the settings. Existing entries with the same codec_priority_ keys are
     * overwritten, but entries at indices not present in the arrays are left as they were.
     */
    public static void loadAllCodecs(final Resources res, HashMap<String, String> defaults) {
        SettingsDefaults.loadCodecArray(res, defaults, R.array.audio_codec_excellent, CodecQuality.Level.EXCELLENT);
        SettingsDefaults.loadCodecArray(res, defaults, R.array.audio_codec_good, CodecQuality.Level.GOOD);
        SettingsDefaults.loadCodecArray(res, defaults, R.array.audio_codec_moderate, CodecQuality.Level.MODERATE);
        SettingsDefaults.loadCodecArray(res, defaults, R.array.audio_codec_poor, CodecQuality.Level.POOR);
    }

    /**
     * Reads one level's stored codec series from cfg by probing consecutive indices. It can add at
     * most ten entries for a level, and it stops at the first gap.
     */
    private static void loadCodecPriorities(final AppConfig cfg, HashMap<String, String> stringDefaults, final CodecQuality.Level codecLevel) {
        // Only indices 0 through 9 are probed, so a stored series longer than ten entries is never
        // read back here.
        for (int priority = 0; priority < 10; priority++) {
            // If the level's toString returns GOOD, the key for priority 3 is
            // codec_priority_good_3; toLowerCase is applied to whatever that toString returns.
            final String defKey = "codec_priority_" + codecLevel.toString().toLowerCase() + "_" + priority;
            final String defValue = cfg.getPrefString(defKey);

            // The scan ends at the first value ValueChecks.hasText rejects. If index 0 fails,
            // nothing is added for that level. If indices 0 and 1 pass and index 2 fails, indices
            // 3 to 9 are never read, even if they hold values.
            if (!ValueChecks.hasText(defValue)) {
                break;
            }

            // Only values that passed the check are stored, so this loader never writes a blank
            // codec entry.
            stringDefaults.put(defKey, defValue);
        }
    }

    /**
     * Turns one resource string array into priority entries for a level, keyed by each item's
     * position in the array. Unlike loadCodecPriorities, it has no ten-entry cap and does not stop
     * at blanks.
     */
    private static void loadCodecArray(final Resources res, HashMap<String, String> stringDefaults, final int resId, final CodecQuality.Level codecLevel) {
        // getStringArray throws Resources.NotFoundException when resId has no array, and the
        // exception leaves this method before any key for the level is written.
        final String[] codecData = res.getStringArray(resId);

        // An empty array writes nothing, leaving any existing entries for the level untouched.
        if (codecData.length > 0) {
            final List<String> codecList = Arrays.asList(codecData);

            // The loop index doubles as the key suffix, so an entry's priority is its position in
            // the array, not a count of the items accepted so far.
            for (int listCount = 0; listCount < codecList.size(); listCount++) {
                String listItem = codecList.get(listCount);

                // A blank item is skipped but still uses up its index. For the array A, blank, B,
                // this writes suffix 0 for A and suffix 2 for B, with no suffix 1.
                // loadCodecPriorities reading such a series back would stop at index 1.
                if (!ValueChecks.hasText(listItem)) {
                    continue;
                }

                // An array of twelve items yields suffixes 0 through 11, while loadCodecPriorities
                // reads back only 0 through 9.
                String defKey = "codec_priority_" + codecLevel.toString().toLowerCase() + "_" + listCount;

                // put replaces any value already stored under this key, so a call made later for
                // the same level wins.
                stringDefaults.put(defKey, listItem);
            }
        }
    }
}
