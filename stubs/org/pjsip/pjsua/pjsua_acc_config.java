// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_acc_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsua_acc_config {
  int priority;
  pj_str_t id;
  pj_str_t reg_uri;
  int publish_enabled;
  long reg_timeout;
  long reg_delay_before_refresh;
  long ka_interval;
  pj_str_t pidf_tuple_id;
  pj_str_t force_contact;
  int allow_contact_rewrite;
  int contact_rewrite_method;
  pjmedia_srtp_use use_srtp;
  int srtp_secure_signaling;
  long proxy_cnt;
  pj_str_t[] proxy = new pj_str_t[8];
  long reg_use_proxy;
  long cred_count;
  pjsip_cred_info cred_info = new pjsip_cred_info();
  int mwi_enabled;
  long use_rfc5626;
  pj_str_t rfc5626_instance_id;
  pj_str_t rfc5626_reg_id;
  pjsua_ipv6_use ipv6_media_use;
  pjsua_nat64_opt nat64_opt;
  int transport_id;
  pjsua_transport_config rtp_cfg = new pjsua_transport_config();
  int vid_in_auto_show;
  int vid_out_auto_transmit;
  int register_on_acc_add;

  public pjsua_acc_config() {
  }

  public void setPriority(int value) {
    priority = value;
  }

  /**
   * Gives null until setId has run, unlike the binding, whose getter for this embedded pj_str_t
   * member wraps the struct's zero-filled string and so never gives null.
   */
  public pj_str_t getId() {
    return id;
  }

  public void setId(pj_str_t value) {
    id = value;
  }

  /**
   * Likewise null until setReg_uri has run, where the binding gives a wrapper of the zero-filled
   * member.
   */
  public pj_str_t getReg_uri() {
    return reg_uri;
  }

  public void setReg_uri(pj_str_t value) {
    reg_uri = value;
  }

  public void setPublish_enabled(int value) {
    publish_enabled = value;
  }

  public void setReg_timeout(long value) {
    reg_timeout = value;
  }

  public void setReg_delay_before_refresh(long value) {
    reg_delay_before_refresh = value;
  }

  public void setKa_interval(long value) {
    ka_interval = value;
  }

  public void setPidf_tuple_id(pj_str_t value) {
    pidf_tuple_id = value;
  }

  public void setForce_contact(pj_str_t value) {
    force_contact = value;
  }

  public void setAllow_contact_rewrite(int value) {
    allow_contact_rewrite = value;
  }

  public void setContact_rewrite_method(int value) {
    contact_rewrite_method = value;
  }

  public void setUse_srtp(pjmedia_srtp_use value) {
    use_srtp = value;
  }

  public void setSrtp_secure_signaling(int value) {
    srtp_secure_signaling = value;
  }

  public long getProxy_cnt() {
    return proxy_cnt;
  }

  public void setProxy_cnt(long value) {
    proxy_cnt = value;
  }

  public pj_str_t[] getProxy() {
    return proxy;
  }

  public void setProxy(pj_str_t[] value) {
    proxy = value;
  }

  public void setReg_use_proxy(long value) {
    reg_use_proxy = value;
  }

  public void setCred_count(long value) {
    cred_count = value;
  }

  public pjsip_cred_info getCred_info() {
    return cred_info;
  }

  public void setMwi_enabled(int value) {
    mwi_enabled = value;
  }

  public void setUse_rfc5626(long value) {
    use_rfc5626 = value;
  }

  public void setRfc5626_instance_id(pj_str_t value) {
    rfc5626_instance_id = value;
  }

  public void setRfc5626_reg_id(pj_str_t value) {
    rfc5626_reg_id = value;
  }

  public void setIpv6_media_use(pjsua_ipv6_use value) {
    ipv6_media_use = value;
  }

  public void setNat64_opt(pjsua_nat64_opt value) {
    nat64_opt = value;
  }

  public void setTransport_id(int value) {
    transport_id = value;
  }

  public pjsua_transport_config getRtp_cfg() {
    return rtp_cfg;
  }

  public void setVid_in_auto_show(int value) {
    vid_in_auto_show = value;
  }

  public void setVid_out_auto_transmit(int value) {
    vid_out_auto_transmit = value;
  }

  public void setRegister_on_acc_add(int value) {
    register_on_acc_add = value;
  }
}
