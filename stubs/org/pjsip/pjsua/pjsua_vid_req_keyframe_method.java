// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_vid_req_keyframe_method enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_vid_req_keyframe_method {
  PJSUA_VID_REQ_KEYFRAME_SIP_INFO(1);

  private final int swigValue;

  pjsua_vid_req_keyframe_method(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_vid_req_keyframe_method swigToEnum(int swigValue) {
    for (pjsua_vid_req_keyframe_method value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_vid_req_keyframe_method.class + " with value " + swigValue);
  }
}
