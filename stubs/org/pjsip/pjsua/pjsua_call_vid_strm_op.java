// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_call_vid_strm_op enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_call_vid_strm_op {
  /**
   * Lacks pjsua's PJSUA_CALL_VID_STRM_NO_OP at 0, so swigToEnum(0) throws instead of returning it.
   */
  PJSUA_CALL_VID_STRM_ADD(1),
  PJSUA_CALL_VID_STRM_REMOVE(2),
  PJSUA_CALL_VID_STRM_CHANGE_DIR(3),
  PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV(4),
  PJSUA_CALL_VID_STRM_START_TRANSMIT(5),
  PJSUA_CALL_VID_STRM_STOP_TRANSMIT(6),
  PJSUA_CALL_VID_STRM_SEND_KEYFRAME(7);

  private final int swigValue;

  pjsua_call_vid_strm_op(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_call_vid_strm_op swigToEnum(int swigValue) {
    for (pjsua_call_vid_strm_op value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_call_vid_strm_op.class + " with value " + swigValue);
  }
}
