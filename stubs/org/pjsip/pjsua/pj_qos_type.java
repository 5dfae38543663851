// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pj_qos_type enum with its native values.
package org.pjsip.pjsua;

public enum pj_qos_type {
  PJ_QOS_TYPE_BEST_EFFORT(0),
  PJ_QOS_TYPE_BACKGROUND(1),
  PJ_QOS_TYPE_VIDEO(2),
  PJ_QOS_TYPE_VOICE(3),
  PJ_QOS_TYPE_CONTROL(4);

  private final int swigValue;

  pj_qos_type(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pj_qos_type swigToEnum(int swigValue) {
    for (pj_qos_type value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pj_qos_type.class + " with value " + swigValue);
  }
}
