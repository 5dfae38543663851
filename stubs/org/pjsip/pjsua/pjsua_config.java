// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

/**
 * Holds each pjsua_config setting in a plain Java field instead of native struct memory;
 * getTimer_setting and getStun_srv hand back the held objects, so writes through them reach this
 * config.
 */
public class pjsua_config {
  pjsua_callback cb;
  pj_str_t user_agent;
  long thread_cnt;
  pjmedia_srtp_use use_srtp;
  int srtp_secure_signaling;
  int nat_type_in_sdp;
  pjsip_timer_setting timer_setting = new pjsip_timer_setting();
  long nameserver_count;
  pj_str_t[] nameserver = new pj_str_t[4];
  long stun_srv_cnt;
  pj_str_t[] stun_srv = new pj_str_t[8];

  public pjsua_config() {
  }

  public void setCb(pjsua_callback value) {
    cb = value;
  }

  public void setUser_agent(pj_str_t value) {
    user_agent = value;
  }

  public void setThread_cnt(long value) {
    thread_cnt = value;
  }

  public void setUse_srtp(pjmedia_srtp_use value) {
    use_srtp = value;
  }

  public void setSrtp_secure_signaling(int value) {
    srtp_secure_signaling = value;
  }

  public void setNat_type_in_sdp(int value) {
    nat_type_in_sdp = value;
  }

  public pjsip_timer_setting getTimer_setting() {
    return timer_setting;
  }

  public void setTimer_setting(pjsip_timer_setting value) {
    timer_setting = value;
  }

  public void setNameserver_count(long value) {
    nameserver_count = value;
  }

  public void setNameserver(pj_str_t[] value) {
    nameserver = value;
  }

  public void setStun_srv_cnt(long value) {
    stun_srv_cnt = value;
  }

  public pj_str_t[] getStun_srv() {
    return stun_srv;
  }

  public void setStun_srv(pj_str_t[] value) {
    stun_srv = value;
  }
}
