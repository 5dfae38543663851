// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pj_stun_nat_detect_result struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pj_stun_nat_detect_result {
  String nat_type_name;
  int status;

  public pj_stun_nat_detect_result() {
  }

  public String getNat_type_name() {
    return nat_type_name;
  }

  public int getStatus() {
    return status;
  }
}
