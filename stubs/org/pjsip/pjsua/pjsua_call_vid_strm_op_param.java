// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_call_vid_strm_op_param struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsua_call_vid_strm_op_param {
  int cap_dev;
  int med_idx;
  pjmedia_dir dir;

  public pjsua_call_vid_strm_op_param() {
  }

  public void setCap_dev(int value) {
    cap_dev = value;
  }

  public void setMed_idx(int value) {
    med_idx = value;
  }

  public void setDir(pjmedia_dir value) {
    dir = value;
  }
}
