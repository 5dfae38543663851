// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsip_inv_state enum with its native values.
package org.pjsip.pjsua;

public enum pjsip_inv_state {
  PJSIP_INV_STATE_NULL(0),
  PJSIP_INV_STATE_CALLING(1),
  PJSIP_INV_STATE_INCOMING(2),
  PJSIP_INV_STATE_EARLY(3),
  PJSIP_INV_STATE_CONNECTING(4),
  PJSIP_INV_STATE_CONFIRMED(5),
  PJSIP_INV_STATE_DISCONNECTED(6);

  private final int swigValue;

  pjsip_inv_state(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_inv_state swigToEnum(int swigValue) {
    for (pjsip_inv_state value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_inv_state.class + " with value " + swigValue);
  }
}
