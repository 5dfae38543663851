// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pj_ice_strans_op enum with its native values.
package org.pjsip.pjsua;

public enum pj_ice_strans_op {
  PJ_ICE_STRANS_OP_INIT(0),
  PJ_ICE_STRANS_OP_NEGOTIATION(1),
  PJ_ICE_STRANS_OP_KEEP_ALIVE(2);

  private final int swigValue;

  pj_ice_strans_op(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pj_ice_strans_op swigToEnum(int swigValue) {
    for (pj_ice_strans_op value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pj_ice_strans_op.class + " with value " + swigValue);
  }
}
