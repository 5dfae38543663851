// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the callback class the application extends and registers with pjsua.setCallbackObject.
// The stand-in engine (PjsuaStandIn) calls these methods on its "pjsua-worker" thread, as the native
// stack calls its callbacks off the caller's thread. The base methods do nothing.
package org.pjsip.pjsua;

/**
 * Unlike the SWIG-generated class, this one wraps no native object: it has no C pointer, no
 * delete() and no director ownership methods, and its base methods call into no native code.
 */
public class Callback {
  /**
   * The SWIG constructor allocates the native callback and connects it as a director; this one
   * does neither.
   */
  public Callback() {
  }

  public void on_incoming_call(int acc_id, int call_id, pjsip_rx_data rdata) {
  }

  public void on_call_state(int call_id, pjsip_event e) {
  }

  public void on_reg_state(int acc_id) {
  }

  public void on_call_media_state(int call_id) {
  }

  public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {
  }

  public pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target) {
    return pjsip_redirect_op.PJSIP_REDIRECT_STOP;
  }

  public void on_nat_detect(pj_stun_nat_detect_result res) {
  }

  public int timer_schedule(int timer_id, int msec_delay, int userData) {
    return 0;
  }

  public int timer_cancel(int timer_id, int userData) {
    return 0;
  }

  public void on_call_tsx_state(int call_id, pjsip_transaction tsx, pjsip_event e) {
  }

  public void on_call_sdp_created(int call_id, pjmedia_sdp_session local_sdp, pj_pool_t pool, pjmedia_sdp_session remote_sdp) {
  }

  public void on_stream_created(int call_id, SWIGTYPE_p_pjmedia_stream strm, long stream_idx, SWIGTYPE_p_p_pjmedia_port p_port) {
  }

  public void on_stream_destroyed(int call_id, SWIGTYPE_p_pjmedia_stream strm, long stream_idx) {
  }

  public void on_dtmf_digit(int call_id, int digit) {
  }

  public void on_call_transfer_request(int call_id, pj_str_t dst, SWIGTYPE_p_pjsip_status_code code) {
  }

  public void on_call_transfer_request2(int call_id, pj_str_t dst, SWIGTYPE_p_pjsip_status_code code, pjsua_call_setting opt) {
  }

  public void on_call_transfer_status(int call_id, int status_code, pj_str_t status_text, int final_, SWIGTYPE_p_int p_cont) {
  }

  public void on_call_replace_request(int call_id, pjsip_rx_data rdata, SWIGTYPE_p_int st_code, pj_str_t st_text) {
  }

  public void on_call_replace_request2(int call_id, pjsip_rx_data rdata, SWIGTYPE_p_int st_code, pj_str_t st_text, pjsua_call_setting opt) {
  }

  public void on_call_replaced(int old_call_id, int new_call_id) {
  }

  public void on_call_rx_offer(int call_id, pjmedia_sdp_session offer, SWIGTYPE_p_pjsip_status_code code, pjsua_call_setting opt) {
  }

  public void on_call_tx_offer(int call_id, pjsua_call_setting opt) {
  }

  public void on_reg_started(int acc_id, int renew) {
  }

  public void on_reg_started2(int acc_id, pjsua_reg_info info) {
  }

  public void on_reg_state2(int acc_id, pjsua_reg_info info) {
  }

  public void on_incoming_subscribe(int acc_id, pjsua_srv_pres srv_pres, int buddy_id, pj_str_t from, pjsip_rx_data rdata, SWIGTYPE_p_pjsip_status_code code, pj_str_t reason, pjsua_msg_data msg_data_) {
  }

  public void on_srv_subscribe_state(int acc_id, pjsua_srv_pres srv_pres, pj_str_t from, pjsip_evsub_state state, pjsip_event event) {
  }

  public void on_buddy_evsub_state(int buddy_id, SWIGTYPE_p_pjsip_evsub sub, pjsip_event event) {
  }

  public void on_buddy_state(int buddy_id) {
  }

  public void on_pager(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mime_type, pj_str_t body) {
  }

  public void on_pager2(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t mime_type, pj_str_t body, pjsip_rx_data rdata) {
  }

  public void on_pager_status(int call_id, pj_str_t to, pj_str_t body, pjsip_status_code status, pj_str_t reason) {
  }

  public void on_pager_status2(int call_id, pj_str_t to, pj_str_t body, pjsip_status_code status, pj_str_t reason, pjsip_tx_data tdata, pjsip_rx_data rdata) {
  }

  public void on_typing(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, int is_typing) {
  }

  public void on_typing2(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, int is_typing, pjsip_rx_data rdata, int acc_id) {
  }

  public void on_mwi_state(int acc_id, SWIGTYPE_p_pjsip_evsub evsub) {
  }

  public void on_ice_transport_error(int index, pj_ice_strans_op op, int status) {
  }

  public void on_call_media_event(int call_id, long med_idx, pjmedia_event event) {
  }

  public void on_call_media_transport_state(int call_id, pjsua_med_tp_state_info info) {
  }

  public void on_stun_resolution_complete(pj_stun_resolve_result info) {
  }

  public void on_create_media_transport_srtp(int call_id, long media_idx, pjmedia_srtp_setting opt) {
  }
}
