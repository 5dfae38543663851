// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua functions the app calls, answered by the in-memory engine in PjsuaStandIn
// (accounts and calls kept in memory, callbacks fired on its "pjsua-worker" thread).
package org.pjsip.pjsua;

import android.content.Context;
import android.view.Surface;

public class pjsua implements pjsuaConstants {

  // --- lifecycle and configuration ---

  public static int create() {
    return PjsuaStandIn.create();
  }

  public static int start() {
    return PjsuaStandIn.start();
  }

  public static void config_default(pjsua_config cfg) {
    cfg.thread_cnt = 1;
    cfg.stun_srv_cnt = 0;
    cfg.nameserver_count = 0;
  }

  public static void logging_config_default(pjsua_logging_config cfg) {
    cfg.console_level = 4;
    cfg.level = 5;
    cfg.msg_logging = PJ_TRUE;
  }

  public static void media_config_default(pjsua_media_config cfg) {
    cfg.clock_rate = 16000;
    cfg.snd_clock_rate = 0;
    cfg.channel_count = 1;
    cfg.audio_frame_ptime = 20;
    cfg.quality = 4;
    cfg.ec_tail_len = 200;
    cfg.enable_ice = PJ_FALSE;
    cfg.enable_turn = PJ_FALSE;
    cfg.has_ioqueue = PJ_TRUE;
  }

  public static void sipphone_config_default(sipphone_config cfg) {
    cfg.use_compact_form_headers = PJ_FALSE;
    cfg.use_compact_form_sdp = PJ_FALSE;
    cfg.use_zrtp = PJ_FALSE;
    cfg.extra_aud_codecs_cnt = 0;
  }

  public static int sipphone_init(pjsua_config cfg, pjsua_logging_config logCfg, pjsua_media_config mediaCfg,
                                  sipphone_config phoneCfg, Context context) {
    return PjsuaStandIn.init();
  }

  public static int sipphone_destroy(long flags) {
    return PjsuaStandIn.destroy();
  }

  public static void transport_config_default(pjsua_transport_config cfg) {
    cfg.port = 5060;
  }

  /**
   * Type and cfg are ignored, whereas pjsua_transport_create opens a transport of that type bound
   * to cfg's port.
   */
  public static int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg, int[] id) {
    return PjsuaStandIn.createTransport(id);
  }

  public static void setCallbackObject(Callback callback) {
    PjsuaStandIn.setCallback(callback);
  }

  public static void setZrtpCallbackObject(ZrtpCallback callback) {
  }

  public static pj_str_t get_error_message(int status) {
    return new pj_str_t(PjsuaStandIn.errorMessage(status));
  }

  public static int set_turn_credentials(pj_str_t username, pj_str_t password, pj_str_t realm,
                                         SWIGTYPE_p_pj_stun_auth_cred cred) {
    return PJ_SUCCESS;
  }

  public static int update_transport(pj_str_t address) {
    return PJ_SUCCESS;
  }

  // --- strings, pools, message data ---

  public static pj_str_t pj_str_copy(String value) {
    return new pj_str_t(value);
  }

  /**
   * Name and sizes are ignored; the returned pool is an empty object.
   */
  public static pj_pool_t pool_create(String name, long initialSize, long increment) {
    return new pj_pool_t();
  }

  /**
   * Sets only msg_body; pjsua_msg_data_init clears the whole structure and initialises its header
   * list.
   */
  public static void msg_data_init(pjsua_msg_data msgData) {
    msgData.msg_body = new pj_str_t("");
  }

  public static int sipphone_init_acc_msg_data(pj_pool_t pool, int accId, pjsua_msg_data msgData) {
    return PjsuaStandIn.accExists(accId);
  }

  public static int verify_sip_url(String url) {
    return PjsuaStandIn.verifyUri(url);
  }

  // --- accounts ---

  public static void acc_config_default(pjsua_acc_config cfg) {
    cfg.priority = 0;
    cfg.reg_timeout = 300;
    cfg.register_on_acc_add = PJ_TRUE;
    cfg.cred_count = 0;
    cfg.proxy_cnt = 0;
    cfg.transport_id = -1;
  }

  public static void sipphone_acc_config_default(sipphone_acc_config cfg) {
    cfg.use_zrtp = -1;
  }

  public static int sipphone_set_acc_user_data(int accId, sipphone_acc_config cfg) {
    return PJ_SUCCESS;
  }

  public static int acc_add(pjsua_acc_config cfg, int isDefault, int[] accId) {
    return PjsuaStandIn.accAdd(cfg, accId);
  }

  public static int acc_modify(int accId, pjsua_acc_config cfg) {
    return PjsuaStandIn.accModify(accId, cfg);
  }

  public static int acc_del(int accId) {
    return PjsuaStandIn.accDel(accId);
  }

  public static int acc_set_registration(int accId, int renew) {
    return PjsuaStandIn.accSetRegistration(accId, renew != 0);
  }

  public static int acc_set_online_status(int accId, int isOnline) {
    return PjsuaStandIn.accSetOnline(accId, isOnline != 0);
  }

  public static int acc_get_info(int accId, pjsua_acc_info info) {
    return PjsuaStandIn.accGetInfo(accId, info);
  }

  /**
   * The url is ignored; pjsua_acc_find_for_outgoing picks the account whose domain matches it.
   */
  public static int acc_find_for_outgoing(pj_str_t url) {
    return PjsuaStandIn.accFindForOutgoing();
  }

  // --- calls ---

  public static void call_setting_default(pjsua_call_setting setting) {
    setting.aud_cnt = 1;
    setting.vid_cnt = 0;
    setting.flag = 0;
    setting.req_keyframe_method = 0;
  }

  /**
   * userData and msgData are ignored, so no extra headers or body reach the engine.
   */
  public static int call_make_call(int accId, pj_str_t destUri, pjsua_call_setting setting, byte[] userData,
                                   pjsua_msg_data msgData, int[] callId) {
    return PjsuaStandIn.makeCall(accId, PjsuaStandIn.str(destUri), setting, callId);
  }

  public static int call_answer2(int callId, pjsua_call_setting setting, long code, pj_str_t reason,
                                 pjsua_msg_data msgData) {
    return PjsuaStandIn.answer(callId, setting, code);
  }

  public static int call_hangup(int callId, long code, pj_str_t reason, pjsua_msg_data msgData) {
    return PjsuaStandIn.hangup(callId, code);
  }

  public static int call_set_hold(int callId, pjsua_msg_data msgData) {
    return PjsuaStandIn.hold(callId);
  }

  public static int call_reinvite(int callId, long options, pjsua_msg_data msgData) {
    return PjsuaStandIn.reinvite(callId, options, null);
  }

  public static int call_reinvite2(int callId, pjsua_call_setting setting, pjsua_msg_data msgData) {
    return PjsuaStandIn.reinvite(callId, setting == null ? 0 : setting.flag, setting);
  }

  /**
   * Goes down the same re-INVITE path as call_reinvite2, whereas pjsua_call_update2 sends a SIP
   * UPDATE.
   */
  public static int call_update2(int callId, pjsua_call_setting setting, pjsua_msg_data msgData) {
    return PjsuaStandIn.reinvite(callId, setting == null ? 0 : setting.flag, setting);
  }

  public static int call_xfer(int callId, pj_str_t dest, pjsua_msg_data msgData) {
    return PjsuaStandIn.transfer(callId, PjsuaStandIn.str(dest));
  }

  /**
   * options and msgData are ignored; instead of a REFER with Replaces, this transfers to
   * destCallId's remote URI and gives PJ_EINVAL when remoteUriOf returns null.
   */
  public static int call_xfer_replaces(int callId, int destCallId, long options, pjsua_msg_data msgData) {
    String target = PjsuaStandIn.remoteUriOf(destCallId);
    return target == null ? PjsuaStandIn.PJ_EINVAL : PjsuaStandIn.transfer(callId, target);
  }

  /**
   * Both DTMF entry points share one path, whereas pjsua_call_dial_dtmf sends the digits as RFC
   * 2833 events in the media stream.
   */
  public static int call_dial_dtmf(int callId, pj_str_t digits) {
    return PjsuaStandIn.dtmf(callId, PjsuaStandIn.str(digits));
  }

  public static int send_dtmf_info(int callId, pj_str_t digits) {
    return PjsuaStandIn.dtmf(callId, PjsuaStandIn.str(digits));
  }

  public static int call_is_active(int callId) {
    return PjsuaStandIn.isActive(callId);
  }

  public static int call_get_info(int callId, pjsua_call_info info) {
    return PjsuaStandIn.callGetInfo(callId, info);
  }

  /** The stand-in carries no SRTP/ZRTP: the secure media description is empty. */
  public static pj_str_t call_secure_media_info(int callId) {
    return new pj_str_t("");
  }

  public static int get_event_status_code(pjsip_event event) {
    return event == null ? 0 : event.statusCode;
  }

  public static int get_event_reason_code(pjsip_event event) {
    return event == null ? 0 : event.reasonCode;
  }

  /** Native helper run at the start of on_call_state; nothing to do without native call state. */
  public static void css_on_call_state(int callId, pjsip_event event) {
  }

  /** Native helper run at the start of on_call_media_state; nothing to do without native media. */
  public static void css_on_call_media_state(int callId) {
  }

  /**
   * to, mimeType, content and userData are ignored, so the result only reflects accExists;
   * pjsua_im_send sends a SIP MESSAGE to the given URI.
   */
  public static int im_send(int accId, pj_str_t to, pj_str_t mimeType, pj_str_t content, pjsua_msg_data msgData,
                            byte[] userData) {
    return PjsuaStandIn.accExists(accId);
  }

  public static int player_destroy(int playerId) {
    return PJ_SUCCESS;
  }

  // --- conference bridge, sound device, codecs ---

  public static int conf_connect(int source, int sink) {
    return PjsuaStandIn.confConnect(source, sink, true);
  }

  public static int conf_disconnect(int source, int sink) {
    return PjsuaStandIn.confConnect(source, sink, false);
  }

  public static int conf_adjust_tx_level(int slot, float level) {
    return PJ_SUCCESS;
  }

  public static int conf_adjust_rx_level(int slot, float level) {
    return PJ_SUCCESS;
  }

  /**
   * Levels always read 0; pjsua_conf_get_signal_level reports the slot's current levels.
   */
  public static int conf_get_signal_level(int slot, long[] txLevel, long[] rxLevel) {
    if (txLevel != null && txLevel.length > 0) {
      txLevel[0] = 0;
    }
    if (rxLevel != null && rxLevel.length > 0) {
      rxLevel[0] = 0;
    }
    return PJ_SUCCESS;
  }

  public static int set_snd_dev(int captureDev, int playbackDev) {
    PjsuaStandIn.setSoundDevice(true);
    return PJ_SUCCESS;
  }

  public static void set_no_snd_dev() {
    PjsuaStandIn.setSoundDevice(false);
  }

  public static int set_ec(long tailMs, long options) {
    return PJ_SUCCESS;
  }

  public static int codecs_get_nbr() {
    return PjsuaStandIn.audioCodecCount();
  }

  public static String codecs_get_id(int index) {
    return PjsuaStandIn.audioCodec(index);
  }

  public static int codecs_vid_get_nbr() {
    return PjsuaStandIn.videoCodecCount();
  }

  public static String codecs_vid_get_id(int index) {
    return PjsuaStandIn.videoCodec(index);
  }

  public static int codec_set_priority(pj_str_t codecId, short priority) {
    return PjsuaStandIn.setCodecPriority(PjsuaStandIn.str(codecId), priority);
  }

  public static int codec_h264_set_profile(int profileIdc, int level, int width, int height, int fps,
                                           int avgBps, int maxBps) {
    return PJ_SUCCESS;
  }

  // --- video ---

  public static void call_vid_strm_op_param_default(pjsua_call_vid_strm_op_param param) {
    param.med_idx = -1;
    param.dir = pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING;
    param.cap_dev = pjsuaJNI.PJMEDIA_VID_DEFAULT_CAPTURE_DEV_get();
  }

  public static int call_set_vid_strm(int callId, pjsua_call_vid_strm_op op, pjsua_call_vid_strm_op_param param) {
    return PjsuaStandIn.setVideoStream(callId, op, param);
  }

  public static int call_get_vid_stream_idx(int callId) {
    return PjsuaStandIn.videoStreamIndex(callId);
  }

  public static int call_vid_stream_is_running(int callId, int streamIndex, pjmedia_dir dir) {
    return PjsuaStandIn.videoRunning(callId, streamIndex, dir.swigValue());
  }

  public static int vid_set_android_renderer(int callId, Surface surface) {
    return PJ_SUCCESS;
  }

  public static int vid_set_android_capturer(int callId, Surface surface) {
    return PJ_SUCCESS;
  }

  public static int vid_set_show_incoming(int callId, int show) {
    return PJ_SUCCESS;
  }

  public static int vid_set_orientation(int callId, pjmedia_orient orientation, int flip) {
    return PJ_SUCCESS;
  }

  public static int vid_set_camera(int oldCamera, int newCamera, int keepPreview) {
    return PJ_SUCCESS;
  }

  public static int vid_set_tx(int callId, int transmit) {
    return PJ_SUCCESS;
  }

  public static int vid_set_rx(int callId, int receive) {
    return PJ_SUCCESS;
  }

  public static int pjmedia_vid_dev_refresh() {
    return PJ_SUCCESS;
  }

  // --- ZRTP (the stand-in has none: nothing is secure, the SAS flag is only remembered) ---

  public static int jzrtp_SASVerified(int callId) {
    return PjsuaStandIn.sasVerified(callId, true);
  }

  public static int jzrtp_SASRevoked(int callId) {
    return PjsuaStandIn.sasVerified(callId, false);
  }

  public static zrtp_state_info jzrtp_getInfoFromCall(int callId) {
    return PjsuaStandIn.zrtpInfo(callId);
  }
}
