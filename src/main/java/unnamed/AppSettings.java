/*
 * Holds the app's SIP, media and network settings as a single shared instance that reads and
 * writes the Android default SharedPreferences through an in-memory SettingsCache overlay. Every
 * typed getter goes through getString, getBoolean or getInt, which look in the cache maps first
 * and fall back to the preferences. Every setter goes through setString, setBoolean or setInt,
 * which update the cache and then commit synchronously. Integers are stored as text on both sides,
 * so getInt parses strings and yields 0 on bad input. load assigns the preferences, editor and
 * connectivity manager, so writes and cache misses need it to have run. Some getters derive values
 * such as transport ids, codec priorities, SIP URIs and audio levels, and three atomic flags hold
 * runtime state that is never persisted.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bribevik.sipstack.service.VoipAudioManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class AppSettings {

	
	/**
	 * Settings set helpers
	 */
	
	
	private void setSipServer(String sipServer) {
		setString("sip_server", sipServer);
	}
	private void setSipPassword(String sipPassword) {
		setString("sip_password", sipPassword);
	}

	private void setSipUsername(String sipUsername) {
		setString("sip_username", sipUsername);
	}

	
	private void setProxyServers(String value) {
		setString( "sip_proxy_servers", value);
	}

	/**
	 * Port setters take strings, so the stored value is whatever text was given; getServerPort and
	 * getProxyServerPort parse it back through getInt, so non-numeric or missing text reads as 0.
	 */
	private int getServerPort() {
		return getInt("sip_server_port");
	}

	private void setServerPort(String serverPort) {
		setString("sip_server_port", serverPort);
	}

	private int getProxyServerPort() {
		return getInt("sip_proxy_server_port");
	}

	private void setProxyServerPort(String proxyServerPort) {
		setString("sip_proxy_server_port", proxyServerPort);
	}

	private void setNetworkTransportType(String networkTransportType) {
		setString("network_transport_type", networkTransportType);
	}

	private void setRealm(String realm) {
		setString("sip_realm", realm);
	}

	private void setUriScheme(String uriScheme) {
		setString("sip_uri_scheme", uriScheme);
	}

	private void setCredScheme(String credScheme) {
		setString("cred_scheme", credScheme);
	}

	private void setPidfTupleId(String pidfTupleIdHint) {
		setString("pidf_tuple_id", pidfTupleIdHint);
	}

	private void setForceContact(String forceContact) {
		setString("force_contact", forceContact);
	}

	private void setVoicemailNumber(String vma) {
		setString("sip_voicemail_number", vma);
	}
	
	private void setRfc5626RegId(String registerCallId) {
		setString("rfc5626_reg_id", registerCallId);
	}
	
	private void setCredDatatype(int credDataType) {
		setInt("cred_datatype", credDataType);

	}

	private void setAccountPriority(int numPrio) {
		setInt( "account_priority", numPrio);

	}

	private void setSipPublishEnabled(int valueToApply) {
		// Only 1 maps to true; any other int, such as 0, 2 or -1, stores false.
		// getSipPublishEnabled turns the flag back into 1 or 0.
		setBoolean("sip_publish_enabled", valueToApply == 1 ? true : false);

	}

	private void setRegTimeout(int valueToApply) {
		setInt("reg_timeout", valueToApply);

	}

	private void setRegDelayBeforeRefresh(int valueToApply) {
		setInt("reg_delay_before_refresh", valueToApply);

	}

	private void setStunServer(String stunServer) {
		setString("stun_server", stunServer);

	}

	private void setEnableStun(boolean flagToApply) {
		setBoolean("enable_stun", flagToApply);

	}

	private void setHasBeenQuit(boolean var_has_been_quit) {
		setBoolean("has_been_quit", var_has_been_quit);
	}

	/**
	 * Writes true under BACKUP_PREFIX plus the id, so id "ringtones" becomes key
	 * "backup_ringtones"; isBackedUp reads the same key and reports false for ids never marked.
	 */
	public final void markBackedUp(String id) {
		setBoolean(BACKUP_PREFIX + id, true);
	}

	private void setSndMediaQuality(int valueToApply) {
		setInt( "snd_media_quality", valueToApply);

	}

	private void setSndAutoCloseTime(int valueToApply) {
		setInt( "snd_auto_close_time", valueToApply);

	}

	private void resetSndClockRate() {
		setInt( "snd_clock_rate", 0);
	}

	private void resetClockRate() {
		// 8000 is nonzero, so after this reset getClockRate returns 8000 straight away and skips
		// the device sample-rate query.
		setInt( "clock_rate", 8000);
	}

	private void setKeepAwakeInCall(boolean value) {
		setBoolean("keep_awake_incall", value);

	}

	private void setUseRoutingApi(boolean value) {
		setBoolean("use_routing_api", value);
	}

	private void setUseModeApi(boolean value) {
		setBoolean("use_mode_api", value);

	}

	private boolean isBroadcastAllCodecs() {
		return getBoolean("broadcast_all_codecs");
	}
	
	/**
	 * Getters for values stored in the preferences
	 */

	/**
	 * 1) Transport type
	 */
	public final int getTransportType() {
		// The stored string is matched against TLS, TCP and UDP; anything else, including null or
		// empty, yields 0. Example: TCP with use_ipv6 true returns 2 + 128 = 130, and TLS without
		// IPv6 returns 3.
		String transportType = getString("network_transport_type");
		// Fallback to use ipV6 is it is required.
		boolean wantIpv6 = getInstance().isUseIpv6();
		// Transport ids: UDP 1, TCP 2, TLS 3; the IPv6 variants add 128.
		if (ValueChecks.textEquals(transportType,"TLS")) {
			return wantIpv6 ? 131
					: 3;
		} else if (ValueChecks.textEquals(transportType,"TCP")) {
			return wantIpv6 ? 130
					: 2;
		} else if (ValueChecks.textEquals(transportType,"UDP")) {
			return wantIpv6 ? 129
					: 1;
		} else {
			return 0;
		}
	}

	/** 2) Video */
	public final boolean isVidAutoShow() {
		return getBoolean("vid_auto_show");
	}

	private void setVidAutoShow(boolean value) {
		setBoolean("vid_auto_show", value);
	}

	public final boolean isVidAutoTransmit() {
		return getBoolean("vid_auto_transmit");
	}

	private void setVidAutoTransmit(boolean value) {
		setBoolean("vid_auto_transmit", value);
	}

	private boolean isVidPreviewWindowNative() {
		return getBoolean("vid_preview_window_native");
	}

	private void setVidPreviewWindowNative(boolean value) {
		setBoolean("vid_preview_window_native", value);
	}

	private boolean isVidOfferOnOutgoingCall() {
		return getBoolean("vid_offer_on_outgoing_call");
	}

	private void setVidOfferOnOutgoingCall(boolean value) {
		setBoolean("vid_offer_on_outgoing_call", value);
	}

	public final boolean isVidOfferOnIncomingCall() {
		return getBoolean("vid_offer_on_incoming_call");
	}

	private void setVidOfferOnIncomingCall(boolean value) {
		setBoolean("vid_offer_on_incoming_call", value);
	}

	private boolean isVidOfferOnReinvite() {
		return getBoolean("vid_offer_on_reinvite");
	}

	private void setVidOfferOnReinvite(boolean value) {
		setBoolean("vid_offer_on_reinvite", value);
	}

	public final boolean isVidIncludeDisabledMedia() {
		return getBoolean("vid_include_disabled_media");
	}

	private void resetVidIncludeDisabledMedia() {		
		setBoolean("vid_include_disabled_media", false);
	}

	private int getVidPreviewWindowDimension() {
		return getInt("vid_preview_window_dimension");
	}

	private void setVidPreviewWindowDimension(int value) {
		setInt("vid_preview_window_dimension", value);
	}

	private int getVidDefaultCameraId() {
		return getInt("vid_default_camera_id");
	}

	private void setVidDefaultCameraId(int value) {
		setInt("vid_default_camera_id", value);
	}

	private int getVidCameraImgFormat() {
		return getInt("vid_camera_img_format");
	}

	public final void resetVidCameraImgFormat() {
		setInt("vid_camera_img_format", 17);
	}

	private int getVidH264Profile() {
		return getInt("vid_h264_profile");
	}

	private void setVidH264Profile(int value) {
		setInt("vid_h264_profile", value);
	}

	private String getVideoResolutionExcellent() {
		return getString("video_resolution_excellent");
	}
	
	private void setVideoResolutionExcellent(String value) {
		setString("video_resolution_excellent",value);
	}

	private String getVideoResolutionGood() {
		return getString("video_resolution_good");
	}
	
	private void setVideoResolutionGood(String value) {
		setString("video_resolution_good",value);
	}

	private String getVideoResolutionModerate() {
		return getString("video_resolution_moderate");
	}
	
	private void setVideoResolutionModerate(String value) {
		setString("video_resolution_moderate",value);
	}
	
	private String getVideoResolutionPoor() {
		return getString("video_resolution_poor");
	}
	
	private void setVideoResolutionPoor(String value) {
		setString("video_resolution_poor",value);
	}
	
	private void setUseVideo(boolean value) {
		setBoolean("use_video", value);
	}

	/** 3) Main */
	private String getNetworkTransportType() {
		return getString("network_transport_type");
	}

	private boolean isTcpTransport() {
		// The three transport checks re-read the preference on each call, so they reflect a write
		// made through setNetworkTransportType at once.
		return ValueChecks.textEquals(getString("network_transport_type"), "TCP");
	}

	private boolean isUdpTransport() {
		return ValueChecks.textEquals(getString("network_transport_type"), "UDP");
	}

	private boolean isTlsTransport() {
		return ValueChecks.textEquals(getString("network_transport_type"), "TLS");
	}

	public final boolean isMwiEnabled() {
		return getBoolean("mwi_enabled");
	}

	private void setMwiEnabled(boolean value) {
		setBoolean("mwi_enabled", value);
	}


	public final boolean isAccountActive() {
		return getBoolean("account_active");
	}

	private void setAccountActive(boolean value) {
		setBoolean("account_active", value);
	}

	public final boolean isUseRfc5626() {
		return getBoolean("use_rfc5626");
	}
	
	public final boolean isTryCleanReg() {
		return getBoolean("try_clean_reg");
	}
	
	private boolean isAutoDetectSpeaker() {
		return getBoolean("auto_detect_speaker");
	}
	
	public final boolean isAutoConnectSpeaker() {
		return getBoolean("auto_connect_speaker");
	}

	public final boolean isUseVideo() {
		return getBoolean("use_video");
	}
	
	private boolean isKeepAwakeInCall() {
		return getBoolean("keep_awake_incall");
	}
	
	private boolean isInvertProximitySensor() {
		return getBoolean("invert_proximity_sensor");
	}

	public final boolean isEnableQos() {
		return getBoolean("enable_qos");
	}
	
	private void resetEnableQos(){
		setBoolean("enable_qos", true);
	}

	public final boolean isUseCompactForm() {
		return getBoolean("use_compact_form");
	}
	
	private void resetUseCompactForm(){
		setBoolean("use_compact_form", false);
	}

	private boolean isForceNoUpdate() {
		return getBoolean( "force_no_update");
	}
	
	private boolean isLogUseDirectFile() {
		return getBoolean( "log_use_direct_file");
	}
	
	public final boolean isTlsVerifyClient() {
		return getBoolean( "tls_verify_client");
	}

	public final boolean isTlsVerifyServer() {
		return getBoolean( "tls_verify_server");
	}
	
	private boolean isDoFocusAudio() {
		return getBoolean("do_focus_audio");
	}
	
	private boolean isUseWebrtcHack() {
		return getBoolean("use_webrtc_hack");
	}
	
	private void setUseWebrtcHack(boolean value) {
		setBoolean("use_webrtc_hack", value);
	}
	
	private boolean isBandwidthTiasInSdp() {
		return getBoolean("bandwidth_tias_in_sdp");
	}
	
	private void enableBandwidthTiasInSdp() {
		setBoolean("bandwidth_tias_in_sdp", true);
	}
	public final boolean isAutoConnectBluetooth() {
		return getBoolean("auto_connect_bluetooth");
	}
	
	private boolean isRestartAudOnRoutingChange() {
		return getBoolean("restart_aud_on_routing_change");
	}
	
	private boolean isSetupAudioBeforeInit() {
		return getBoolean("setup_audio_before_init");
	}
	
	private boolean isIntegrateWithNativeDialer() {
		return getBoolean("integrate_with_native_dialer");
	}
	
	private boolean isLockWifiPerfs() {
		return getBoolean("lock_wifi_perfs");
	}
	
	private boolean isLockWifi() {
		return getBoolean("lock_wifi");
	}
	
	public final boolean isSupportMultipleCalls() {
		return getBoolean("support_multiple_calls");
	}
	
	private void setSupportMultipleCalls(boolean value) {
		setBoolean("support_multiple_calls", value);
	}

	private int getSupportedCountConcurrentCalls() {
		return getInt("supported_count_concurrent_calls");
	}
	
	private void setSupportedCountConcurrentCalls(int value) {
		setInt("supported_count_concurrent_calls",value);
	}	
	
	private boolean isSupportTransferCalls() {
		return getBoolean("support_transfer_calls");
	}
	
	private void setSupportTransferCalls(boolean value) {
		setBoolean("support_transfer_calls", value);
	}	
	
	private boolean isSupportHoldCalls() {
		return getBoolean("support_hold_calls");
	}
	
	private void setSupportHoldCalls(boolean value) {
		setBoolean("support_hold_calls", value);
	}	

	private boolean isUseSoftVolume() {
		return getBoolean("use_soft_volume");
	}
	
	/** [] Main Advanced */
	private int getTimerSessExpires() {
		return getInt( "timer_sess_expires");
	}

	private int getTimerMinSe() {
		return getInt( "timer_min_se");
	}

	private int getRegTimeout() {
		return getInt("reg_timeout");
	}
	
	private int getMicroSource() {
		return getInt("micro_source");
	}
	
	private void setMicroSource(int microSide) {
		setInt("micro_source",microSide);
	}
	
	private String getRfc5626InstanceId() {
		return getString("rfc5626_instance_id");
	}
	private void setRfc5626InstanceId(String value) {
		setString("rfc5626_instance_id", value);
	}
	
	private String getRfc5626RegId() {
		return getString("rfc5626_reg_id");
	}
	
	private int getAccountPriority() {
		return getInt("account_priority");
	}

	public static final String VALUE_ZERO = "0";
	public static final String VALUE_ONE = "1";
	public static final String VALUE_TWO = "2";
	public static final String VALUE_THREE = "3";

	public static final String CAP_TLS = "cap_tls";

	public static final String CAP_SRTP = "cap_srtp";

	/**
	 * Key prefix shared by markBackedUp and isBackedUp for per-id backup flags.
	 */
	public static final String BACKUP_PREFIX = "backup_";

	/* 5) Account */
	private String getSipUsername() {
		return getString("sip_username");
	}

	/* 6) Auth */
	private String getSipPassword() {
		return getString("sip_password");
	}

	private String getVoicemailNumber() {
		return getString("sip_voicemail_number");
	}

	/* 8) Security */
	private String getCaListFile() {
		return getString("ca_list_file");
	}

	private String getCertFile() {
		return getString("cert_file");
	}

	private String getPrivkeyFile() {
		return getString("privkey_file");
	}

	private String getTlsPassword() {
		return getString("tls_password");
	}
	
	private String getTurnUsername() {
		return getString("turn_username");
	}
	
	private String getTurnPassword() {
		return getString("turn_password");
	}
	
	private String getDefaultCallerId() {
		return getString("default_caller_id");
	}

	public final String getSipUri() {
		// All three parts must have text, or the method returns null and callers must handle a
		// missing URI.
		String uriScheme = getString("sip_uri_scheme");
		String sipValue = getString("sip_username");
		String serverValue = getString("sip_server");
		if (ValueChecks.hasText(uriScheme) && ValueChecks.hasText(sipValue)
				&& ValueChecks.hasText(serverValue)) {
			if (isShowSipDisplayName()) {
				return "\"" + Uri.encode(getString("sip_username").trim()) + "\" <" + uriScheme + ":"
						+ Uri.encode(getString("sip_username").trim()) + "@" + serverValue + ">";

			} else {
				return "<" + uriScheme + ":" + Uri.encode(getString("sip_username").trim()) + "@" + serverValue + ">";
			}
		}
		return null;
	}

	private boolean isShowSipDisplayName() {
		return getBoolean("show_sip_display_name");
	}

	private void enableShowSipDisplayName() {
		setBoolean("show_sip_display_name", true);
	}

	private boolean isStarted() {
		// In-memory flag only; it is never written to preferences.
		return started.get();
	}

	public final void setStarted(boolean flag) {
		started.set(flag);
	}

	public final String getSipServerUri() {
		String uriScheme = getString("sip_uri_scheme");
		String serverValue = getString("sip_server");
		if (ValueChecks.hasText(uriScheme) && ValueChecks.hasText(serverValue)) {
			// Plain scheme and server joined by a colon, e.g. sip and host.org give sip:host.org,
			// with no angle brackets or user part, unlike getSipUri.
			return uriScheme + ":" + serverValue;
		}
		return null;
	}

	private int getNetworkRoutePolling() {
		return getInt("network_route_polling");
	}

	private int getTsxT1Timeout() {
		return getInt("tsx_t1_timeout");
	}

	private int getTsxT2Timeout() {
		return getInt("tsx_t2_timeout");
	}

	private int getTsxT4Timeout() {
		return getInt("tsx_t4_timeout");
	}

	private int getTsxTdTimeout() {
		return getInt("tsx_td_timeout");
	}

	private int getRegDelayBeforeRefresh() {
		return getInt("reg_delay_before_refresh");
	}

	private String getPidfTupleId() {
		return getString("pidf_tuple_id");
	}

	public final int getSipPublishEnabled() {
		if (getBoolean("sip_publish_enabled")) {
			return 1;
		}
		return 0;
	}

	private String getForceContact() {
		return getString("force_contact");
	}

	public final boolean isAllowContactRewrite() {
		return getBoolean("allow_contact_rewrite");
	}

	private int getContactRewriteMethod() {
		return getInt("contact_rewrite_method");
	}

	private int getUseSrtp() {
		return getInt("use_srtp");
	}

	private String getUriScheme() {
		return getString("sip_uri_scheme");
	}

	private String getSipServer() {
		return getString("sip_server");
	}

	private String getRealm() {
		return getString("sip_realm");
	}

	private String getCredScheme() {
		return getString("cred_scheme");
	}

	private int getCredDatatype() {
		return getInt("cred_datatype");
	}

	public final String[] getProxyServers() {
		String value = getString("sip_proxy_servers");
		if (value != null) {
			// Pattern.quote is needed because TextUtils.split takes a regex, and a bare | would
			// match the empty string between characters. "a|b" gives [a, b]; a stored empty string
			// gives an empty array, not the fallback.
			return TextUtils.split(value, Pattern.quote("|"));
		} else {
			// With no proxy list stored, the registrar server acts as the only entry; that element
			// is null if sip_server is unset too.
			return new String[] {getString("sip_server")};
		}
	}
	
	public final String getProxyServer() {
		String value = getString("sip_proxy_servers");
		if (value != null) {
			String[] list = TextUtils.split(value, Pattern.quote("|"));
			// An empty split result falls through to sip_server, whereas getProxyServers returns
			// the empty array in that case.
			if(list != null && list.length > 0) {
				return list[0];
			}
		}
		return getString("sip_server");
	}
	

	private int getAudioImplementation() {
		return getInt("audio_implementation");
	}

	private int getSipRegUseProxy() {
		return getInt("sip_reg_use_proxy");
	}

	public final boolean isUseIpv6() {
		return getBoolean("use_ipv6");
	}

	private int getNetworkRtpPort() {
		return getInt("network_rtp_port");
	}
	
	public final boolean isEnableDnsSrv() {
		return getBoolean("enable_dns_srv");
	}
	
	private void setEnableDnsSrv(boolean value) {
		setBoolean("enable_dns_srv",value);
	}
	
	private String getOverrideNameserver() {
		return getString("override_nameserver");
	}
	
	private void setOverrideNameserver(String value) {
		setString("override_nameserver",value);
	}
	
	private int getDscpVal() {
		return getInt("dscp_val");
	}
	
	private void resetDscpVal() {
		setInt("dscp_val", 46);
	}
	
	// tls method
	private int getTlsMethod() {
		return getInt("tls_method");
	}

	private void setTlsMethod(int value) {
		setInt("tls_method",value);
	}
	

	/* 25) Audio Codec and Bitrates */
	public static short getCodecPriority(String codecName, CodecQuality.Level audioQualityType) {
		// Builds keys codec_priority_<level in lower case>_0 through _9 and looks only in the
		// SettingsCache values map, never in SharedPreferences. The first slot whose value equals
		// codecName sets the priority 255 - 5 * slot; for a level printing as WB, a match at
		// codec_priority_wb_2 gives 245. Slot 0 gives 255 and slot 9 gives 210. No match in the
		// ten slots returns -1.
		StringBuilder sb = new StringBuilder();
		sb.append("codec_priority_");
		sb.append(audioQualityType.toString().toLowerCase());
		sb.append("_");
		for (int i = 0; i < 10; i++) {
			String fKey = sb.toString() + Integer.toString(i);
			if (SettingsCache.getInstance().values.containsKey(fKey)) {
				String val = SettingsCache.getInstance().values.get(fKey);
				if (ValueChecks.hasText(val)) {
					if (ValueChecks.textEquals(val,codecName)) {
						// Get priority value and return it.
						return (short) (255 - i * 5);
					}
				}
			}
		}
		return -1;
	}

	/* 26) User Agent */
	
	private String getUserAgent() {
		// A custom user_agent with text is placed in front, joined by " - "; the rest is always
		// app name, version, device manufacturer and model, and the Android release. For custom
		// text X this gives "X - App v1.2 - Maker Model - Android R".
		if(ValueChecks.hasText(getString("user_agent"))){
			return getString("user_agent")+" - "+appName+" v"+appVersion+" - "+android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+" - Android "+android.os.Build.VERSION.RELEASE;
		}else{
			return appName+" v"+appVersion+" - "+android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+" - Android "+android.os.Build.VERSION.RELEASE;
		}
	}

	private void resetUserAgent() {
		// The cache now holds null for the key, so getString returns null from the cache instead
		// of reading preferences; SharedPreferences treats a null string put as removing the key.
		setString("user_agent", (String) null);
	}

	/* 27) Sound */
	private int getSndAutoCloseTime() {
		return getInt("snd_auto_close_time");
	}

	private int getVadMode() {
		// Inverted mapping: enable_vad true returns 0 and false, or missing, returns 1.
		if (getBoolean("enable_vad")) {
			return 0;
		} else {
			return 1;
		}
	}

	private int getEchoMode() {
		return getInt("echo_mode");
	}

	private boolean isEchoCancellation() {
		return getBoolean("echo_cancellation");
	}
	
	private void setEchoCancellation(boolean value) {
		setBoolean("echo_cancellation", value);
	}

	private int getEchoCancellationTail() {
		return getInt("echo_cancellation_tail");
	}
	
	private void setEchoCancellationTail(int value) {
		setInt("echo_cancellation_tail",value);
	}
	private int getSndMediaQuality() {
		int val = getInt("snd_media_quality");
		// Out-of-range values such as 11 or -1 become 4; a missing entry reads as 0, which is in
		// range and kept.
		if (val > 10 || val < 0) {
			val = 4;
		}
		return val;
	}

	private void resetSoundChannelCount() {
		setInt("sound_channel_count", 1);
	}
	
	private int getSoundChannelCount() {
		int val = getInt("sound_channel_count");
		// Only mono or stereo pass; a missing entry reads as 0 and becomes 1.
		if (val != 1 && val != 2) {
			val = 1;
		}
		return val;
	}

	private int getBitsPerSample() {
		try {
			String valStr = getString("bits_per_sample");
			// Integer.parseInt rejects null as well as non-numeric text, so a missing entry takes
			// the catch branch too.
			int value = Integer.parseInt(valStr);
			return value;
		} catch (NumberFormatException e) {
			Logger.logError(this,"Bits per sample not well formated");
			int defaultVal = Integer.parseInt(SettingsCache.getInstance().values.get("bits_per_sample"));
			return defaultVal;
		}
	}

	/* 27) Audio */
	private int getSipAudioMode() {
		return getInt( "sip_audio_mode");
	}
	
	private void setSipAudioMode(int value) {
		setInt("sip_audio_mode",value);
	}
	
	private int getSndClockRate() {
		return getInt("snd_clock_rate");
	}

	public final int getClockRate(VoipAudioManager audioMgr) {
		int clockRate = getInt("clock_rate");
		// A stored 0, which also covers a missing or malformed entry, triggers a query of the
		// device output sample rate. The result is written back, so later calls skip the query.
		// Example: a property of "48000" stores and returns 48000; a null property stores 0, so
		// the query runs again on the next call.
		if (clockRate == 0) {
			try {
				String defaultClock = null;
				defaultClock = audioMgr.audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				long clock = defaultClock == null ? 0 : Integer.parseInt(defaultClock);
				clockRate = (int) clock;
				setInt("clock_rate", clockRate);
			} catch (NumberFormatException nfe) {
				Logger.logError(this,"Clock rate %d not well formatted", clockRate);
			}
		}
		Logger.logDebug(this,"Determined sound device clock rate of %d Hz", clockRate);
		return clockRate;
	}

	public final boolean isUseRoutingApi() {
		return getBoolean("use_routing_api");
	}

	private boolean isUseModeApi() {
		return getBoolean("use_mode_api");
	}

	private int getEnableIce() {
		if (getBoolean("enable_ice")) {
			return 1;
		}
		return 0;
	}

	private int getEnableTurn() {
		if (getBoolean("enable_turn")) {
			return 1;
		}
		return 0;
	}

	private String getStunServer() {
		return getString("stun_server");
	}

	public final boolean isEnableStun() {
		return getBoolean("enable_stun");
	}

	private String getTurnServer() {
		return getString("turn_server");
	}



	private String getRingtone() {
		String value = getString("ringtone");
		// Null or empty falls back to the system default ringtone URI as text; that fallback is
		// returned but not stored.
		if (value == null || TextUtils.isEmpty(value)) {
			value = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
		}
		return value;
	}

	private int getSndPtime() {
		return getInt("snd_ptime");
	}

	private int getHasIoQueue() {
		if (getBoolean("has_io_queue")) {
			return 1;
		}
		return 0;
	}

	/* Internal config handle */
	public final boolean isSetAudioGenerateTone() {
		return getBoolean("set_audio_generate_tone");
	}

	private void setSetAudioGenerateTone(boolean flag) {
		setBoolean("set_audio_generate_tone", flag);
	}

	public final boolean isDtmfMode3() {
		// dtmf_mode must hold text, since equalsIgnoreCase is called directly on the result of
		// getString; the three checks compare against 3, 2 and 1.
		return getString("dtmf_mode").equalsIgnoreCase("3");
	}

	public final boolean isDtmfMode2() {
		return getString("dtmf_mode").equalsIgnoreCase("2");
	}

	public final boolean isDtmfMode1() {
		return getString("dtmf_mode").equalsIgnoreCase("1");
	}

	private long getThreadCount() {
		return getInt("thread_count");
	}

	public final float getSndStreamLevel() {
		String dbLevel = getString("snd_stream_level");
		// Stored as a whole-number percentage string, so "80" gives 0.8; setSndStreamLevel writes
		// the same text form. Float.parseFloat throws on null or non-numeric text.
		return Float.parseFloat(dbLevel) / 100.0f;
	}

	public final void setSndStreamLevel(int value) {
		setString("snd_stream_level", String.valueOf(value));
	}

	public final float getSndSpeakerLevel() {
		String dbLevel = getString("snd_speaker_level");
		// Speaker, mic and Bluetooth levels are stored in tenths: resetSndSpeakerLevel's "35"
		// gives 3.5, and resetSndMicLevel's "5" gives 0.5.
		return Float.parseFloat(dbLevel) / 10.0f;
	}
	
	private void resetSndSpeakerLevel() {
		setString("snd_speaker_level", "35" );
	}

	private void setSndBtSpeakerLevel(int baseVol) {
		setString("snd_bt_speaker_level", String.valueOf(baseVol));
	}
	
	private void setSndBtMicLevel(int baseVol) {
		setString("snd_bt_mic_level", String.valueOf(baseVol));
	}

	public final float getSndMicLevel() {
		String dbLevel = getString("snd_mic_level");
		return Float.parseFloat(dbLevel) / 10.0f;
	}

	private void resetSndMicLevel() {
		setString("snd_mic_level", "5");
	}

	public final float getSndBtSpeakerLevel() {
		String dbLevel = getString("snd_bt_speaker_level");
		return Float.parseFloat(dbLevel) / 10.0f;
	}
	
	public final float getSndBtMicLevel() {
		String dbLevel = getString("snd_bt_mic_level");
		return Float.parseFloat(dbLevel) / 10.0f;
	}

	private boolean isUsePartialWakeLock() {
		return getBoolean("use_partial_wake_lock");
	}

	private String getAccountDisplayName() {
		return getString("account_display_name");
	}

	private void setAccountDisplayName(String account_display_name) {
		setString("account_display_name", account_display_name);

	}

	public final boolean isHasBeenQuit() {
		return getBoolean("has_been_quit");
	}


	// --
	// Internal helpers picking keep alive intervals depending on network
	// type.
	// --

	private int getKeepAliveInterval() {
		return getIntForNetwork("keep_alive_interval_wifi", "keep_alive_interval_mobile");
	}

	private int getTcpKeepAliveInterval() {
		return getIntForNetwork("tcp_keep_alive_interval_wifi", "tcp_keep_alive_interval_mobile");
	}

	private int getTlsKeepAliveInterval() {
		return getIntForNetwork("tls_keep_alive_interval_wifi", "tls_keep_alive_interval_mobile");
	}

	private boolean isBackedUp(String id) {
		return getBoolean(BACKUP_PREFIX + id);
	}

	public final int getIntForNetwork(String wifiKey, String mobileKey) {
		// The wifi key is used only when an active network exists and is of wifi type; no active
		// network, mobile or any other type all use mobileKey. Needs the connectivityManager
		// assigned by load.
		NetworkInfo current = connectivityManager.getActiveNetworkInfo();
		if (current != null && current.getType() == ConnectivityManager.TYPE_WIFI) {
			return getInt(wifiKey);
		} else {
			return getInt(mobileKey);
		}
	}

	// Action on BT / Headset change.
	public final int getHeadsetAction() {
		try {
			final String key = "headset_action";
			// A missing entry reaches parseInt as null, which also raises NumberFormatException,
			// so it returns 0 just like malformed text.
			return Integer.parseInt(getString(key));
		} catch (NumberFormatException e) {
			Logger.logError(this,"Headset action option not well formated");
			return 0;
		}
	}

	/**
	 * Do use GSM data network
	 * @return true if GSM should be used.
	 */
	public final boolean shouldUseGsmData() {
		// Both stored flags must be true for the settings path; otherwise CodecQuality decides
		// from the stored context, which load assigns.
		final boolean generalSettings = getBoolean("use_gsm_data") && getBoolean("use_gsm_data_call");
		return (generalSettings || (CodecQuality.isGsmDataEnabled(this.context)));
	}

	/**
	 * Application context, preferences and editor are assigned by load and are null before it
	 * runs; every write and any read that misses the cache dereference them.
	 */
	public Context context;
	public SharedPreferences.Editor editor;
	public SharedPreferences preferences;

	/**
	 * App metadata read by getUserAgent and getPackageInfo2; kept only in memory and cleared by
	 * reset.
	 */
	public String appName = null;
	public String appVersion = null;
	public String packageName = null;
	public String buildType = "release";
	public String[] proxyServerList = null;
	public String[] codecLibs = null;
	/**
	 * Runtime flags with atomic reads and writes, held in memory only and never written to
	 * preferences.
	 */
	public AtomicBoolean started = new AtomicBoolean(false);
	public AtomicBoolean sipRegistered = new AtomicBoolean(false);
	public AtomicBoolean loginInProgress = new AtomicBoolean(false);
	public ConnectivityManager connectivityManager;
	/**
	 * One shared instance, created by the first getInstance call.
	 */
	private static AppSettings instance;
	
	private AppSettings(){}
	
	public static AppSettings getInstance(){
		// The first call creates the instance with an empty constructor, so it holds no
		// preferences until load assigns them.
		if(instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}
	
	private Context getContext() {
		return this.context;
	}

	@SuppressLint("CommitPrefEdits")
	private void load(Context ctx) {
		Logger.logInfo(this,"Loading SipConfig");
		// Storing the application context means the shared instance keeps no reference to the
		// caller's shorter-lived context.
		this.context = ctx.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// One editor is created here and reused by every setter; each write commits through it,
		// which is why the missing-commit lint warning is suppressed.
		editor = preferences.edit();
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private boolean isReadyForUse() {
		// Not ready while SettingsCache reports missing entries, even if preferences and editor
		// are both set.
		if (SettingsCache.getInstance().isMissingEntries())
			return false;
		return preferences != null && editor != null;
	}
	
	/**
	 * Clears app metadata and the sipRegistered and loginInProgress flags only. The started flag, context,
	 * preference handles and cached values are kept.
	 */
	public final void reset() {
		Logger.logInfo(this,"Clearing SipConfig");
		appName = null;
		appVersion = null;
		packageName = null;
		buildType = "release";
		proxyServerList = null;
		sipRegistered.set(false);
		loginInProgress.set(false);
	}
	
	private SharedPreferences.Editor getEditor() {
		return this.editor;
	}

	private SharedPreferences getPreferences() {
		return this.preferences;
	}

	public final void setString(String key, String value) {
		// The cache is updated first, then the write is committed synchronously; the commit's
		// boolean result is not checked, so the cache holds the new value either way.
		SettingsCache.getInstance().values.put(key, value);
		editor.putString(key, value).commit();
	}

	public final void setBoolean(String key, boolean value) {
		// Booleans go to the separate flags map that getBoolean consults, so getString and getInt
		// never see them.
		SettingsCache.getInstance().flags.put(key, value);
		editor.putBoolean(key, value).commit();
	}

	public final void setInt(String key, int value) {
		// Ints are stored as decimal text in both the cache and preferences, so 46 becomes "46";
		// getInt parses it back, and getString returns the text.
		SettingsCache.getInstance().values.put(key, String.valueOf(value));
		editor.putString(key, String.valueOf(value)).commit();
	}

	private boolean remove(String key) {
		// Clears the key from both cache maps so later reads fall through to preferences, then
		// removes it there and returns the commit result.
		if (SettingsCache.getInstance().values.containsKey(key)) {
			SettingsCache.getInstance().values.remove(key);
		}
		if (SettingsCache.getInstance().flags.containsKey(key)) {
			SettingsCache.getInstance().flags.remove(key);
		}
		return editor.remove(key).commit();
	}

	public final String getString(String key) {
		// A cached entry wins even when its value is null, so preferences are consulted only for
		// keys absent from the cache.
		if (SettingsCache.getInstance().values.containsKey(key)) {
			return SettingsCache.getInstance().values.get(key);
		}

		String result = null;
		try {
			result = preferences.getString(key, null);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getStringOrDefault(String key, String defaultValue) {
		// Unlike getString, a cached value without text is skipped, and preferences are read with
		// defaultValue as the fallback.
		if (SettingsCache.getInstance().values.containsKey(key) && ValueChecks.hasText(SettingsCache.getInstance().values.get(key))) {
			return SettingsCache.getInstance().values.get(key);
		}

		String result = defaultValue;
		try {
			result = preferences.getString(key, defaultValue);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	public final Boolean getBoolean(String key) {
		// Cached flags win; a key missing from both stores, or stored with another type, reads as
		// false.
		if (SettingsCache.getInstance().flags.containsKey(key)) {
			return SettingsCache.getInstance().flags.get(key);
		}
		Boolean result = false;
		try {
			result = preferences.getBoolean(key, false);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public final int getInt(String key) {
		try {
			// Cached "8000" returns 8000; a cached null or "abc" logs the key and returns 0. On a
			// cache miss the preference is read as a string with "0" as its default, and a
			// non-string preference returns 0 after printing the trace.
			if(SettingsCache.getInstance().values.containsKey(key)) {
				return Integer.parseInt(SettingsCache.getInstance().values.get(key));
			} else {
				return Integer.parseInt(preferences.getString(key, "0"));
			}
		} catch (NumberFormatException e) {
			Logger.logError(this,"Invalid %s format : expect an int", key);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private Boolean readBoolean(String key) {
		// readBoolean and readString bypass SettingsCache and read preferences directly, so they
		// can differ from getBoolean and getString while the cache holds other values.
		Boolean result = false;
		try {
			result = preferences.getBoolean(key, false);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String readString(String key) {
		String result = null;
		try {
			result = preferences.getString(key, null);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static boolean isValidPort(int port) {
		// Accepts 0 through 65534.
		return port >= 0 && port < 65535;
	}

	private void setAppName(String value) {
		appName = value;
	}

	private String getAppName() {
		return appName;
	}

	private void setAppVersion(String value) {
		appVersion = value;
	}

	private String getAppVersion() {
		return appVersion;
	}

	private void setPackageName(String value) {
		packageName = value;
	}

	private String getPackageName() {
		return packageName;
	}

	private void setBuildType(String value) {
		buildType = value;
	}

	private String getBuildType() {
		return buildType;
	}

	private void setProxyServerList(String[] value) {
		proxyServerList = value;
	}

	private String[] getProxyServerList() {
		return proxyServerList;
	}

	private static int getOne() { return 1; }
	
	public final void setSipRegistered(boolean value) {
		sipRegistered.set(value);
	}

	private boolean isSipRegistered() {
		return sipRegistered.get();
	}

	private void setLoginInProgress(boolean value) {
		loginInProgress.set(value);
	}

	private boolean isLoginInProgress() {
		return loginInProgress.get();
	}
	
	public final PackageInfo getPackageInfo2(Context context) {
		PackageInfo pInfo = null;
		try {
			// Looks up the package named by the packageName field; when the lookup throws
			// NameNotFoundException the failure is logged and null is returned.
			pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logError(this,"Impossible to find version of current package !!");
		}
		return pInfo;
	}

	private static void doNothing() { return; }
	
}
