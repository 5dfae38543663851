// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pj_qos_params struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pj_qos_params {
  short dscp_val;
  short flags;

  public pj_qos_params() {
  }

  public void setDscp_val(short value) {
    dscp_val = value;
  }

  public void setFlags(short value) {
    flags = value;
  }
}
