// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_msg_data struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsua_msg_data {
  pj_str_t msg_body;

  public pjsua_msg_data() {
  }

  /**
   * Null here unless code in this package sets msg_body, unlike the binding, whose getter wraps
   * the embedded member and never gives null.
   */
  public pj_str_t getMsg_body() {
    return msg_body;
  }
}
