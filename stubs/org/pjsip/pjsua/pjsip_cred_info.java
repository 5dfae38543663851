// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsip_cred_info struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsip_cred_info {
  pj_str_t realm;
  pj_str_t username;
  int data_type;
  pj_str_t data;

  public pjsip_cred_info() {
  }

  public void setRealm(pj_str_t value) {
    realm = value;
  }

  public void setUsername(pj_str_t value) {
    username = value;
  }

  public void setData_type(int value) {
    data_type = value;
  }

  public void setData(pj_str_t value) {
    data = value;
  }
}
