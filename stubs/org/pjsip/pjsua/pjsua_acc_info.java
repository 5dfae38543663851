// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: account info, filled by acc_get_info from the stand-in's registration state.
package org.pjsip.pjsua;

public class pjsua_acc_info {
  int status;
  pj_str_t status_text = new pj_str_t("");
  int expires;

  public pjsua_acc_info() {
  }

  /** Throws IllegalArgumentException for a code the enum does not know, as the binding does. */
  public pjsip_status_code getStatus() {
    return pjsip_status_code.swigToEnum(status);
  }

  public pj_str_t getStatus_text() {
    return status_text;
  }

  public int getExpires() {
    return expires;
  }
}
