// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the zrtp_state_info struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class zrtp_state_info {
  int sas_verified;
  int secure;

  public zrtp_state_info() {
  }

  public int getSas_verified() {
    return sas_verified;
  }

  public int getSecure() {
    return secure;
  }
}
