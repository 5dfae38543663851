// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the sipphone_acc_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class sipphone_acc_config {
  int use_zrtp;

  public sipphone_acc_config() {
  }

  public void setUse_zrtp(int value) {
    use_zrtp = value;
  }
}
