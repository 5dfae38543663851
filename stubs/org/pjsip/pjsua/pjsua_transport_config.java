// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_transport_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsua_transport_config {
  long port;
  pjsip_tls_setting tls_setting = new pjsip_tls_setting();
  pj_qos_params qos_params = new pj_qos_params();
  pj_qos_type qos_type;
  pj_str_t public_addr;
  pj_str_t bound_addr;

  public pjsua_transport_config() {
  }

  public void setPort(long value) {
    port = value;
  }

  public pjsip_tls_setting getTls_setting() {
    return tls_setting;
  }

  public void setTls_setting(pjsip_tls_setting value) {
    tls_setting = value;
  }

  public pj_qos_params getQos_params() {
    return qos_params;
  }

  public void setQos_params(pj_qos_params value) {
    qos_params = value;
  }

  public void setQos_type(pj_qos_type value) {
    qos_type = value;
  }

  public void setPublic_addr(pj_str_t value) {
    public_addr = value;
  }

  public void setBound_addr(pj_str_t value) {
    bound_addr = value;
  }
}
