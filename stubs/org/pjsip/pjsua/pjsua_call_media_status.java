// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_call_media_status enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_call_media_status {
  PJSUA_CALL_MEDIA_NONE(0),
  PJSUA_CALL_MEDIA_ACTIVE(1),
  PJSUA_CALL_MEDIA_LOCAL_HOLD(2),
  PJSUA_CALL_MEDIA_REMOTE_HOLD(3),
  PJSUA_CALL_MEDIA_ERROR(4);

  private final int swigValue;

  pjsua_call_media_status(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_call_media_status swigToEnum(int swigValue) {
    for (pjsua_call_media_status value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_call_media_status.class + " with value " + swigValue);
  }
}
