// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_call_setting struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsua_call_setting {
  long aud_cnt;
  long vid_cnt;
  long flag;
  long req_keyframe_method;

  public pjsua_call_setting() {
  }

  public long getAud_cnt() {
    return aud_cnt;
  }

  public void setAud_cnt(long value) {
    aud_cnt = value;
  }

  public long getVid_cnt() {
    return vid_cnt;
  }

  public void setVid_cnt(long value) {
    vid_cnt = value;
  }

  public void setFlag(long value) {
    flag = value;
  }

  public void setReq_keyframe_method(long value) {
    req_keyframe_method = value;
  }
}
