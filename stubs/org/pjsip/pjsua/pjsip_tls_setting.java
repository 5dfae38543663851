// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsip_tls_setting struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsip_tls_setting {
  pj_str_t ca_list_file;
  pj_str_t cert_file;
  pj_str_t privkey_file;
  pj_str_t password;
  int verify_client;
  int verify_server;
  pjsip_ssl_method method;
  long proto;

  public pjsip_tls_setting() {
  }

  public void setCa_list_file(pj_str_t value) {
    ca_list_file = value;
  }

  public void setCert_file(pj_str_t value) {
    cert_file = value;
  }

  public void setPrivkey_file(pj_str_t value) {
    privkey_file = value;
  }

  public void setPassword(pj_str_t value) {
    password = value;
  }

  public void setVerify_client(int value) {
    verify_client = value;
  }

  public void setVerify_server(int value) {
    verify_server = value;
  }

  public void setMethod(pjsip_ssl_method value) {
    method = value;
  }

  public void setProto(long value) {
    proto = value;
  }
}
