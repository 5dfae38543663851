// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsip_timer_setting struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsip_timer_setting {
  long min_se;
  long sess_expires;

  public pjsip_timer_setting() {
  }

  public void setMin_se(long value) {
    min_se = value;
  }

  public void setSess_expires(long value) {
    sess_expires = value;
  }
}
