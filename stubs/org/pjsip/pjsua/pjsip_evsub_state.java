// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsip_evsub_state enum with its native values.
package org.pjsip.pjsua;

/**
 * Values 1 to 3 (SENT, ACCEPTED, PENDING) are absent here, so swigToEnum throws for them.
 */
public enum pjsip_evsub_state {
  PJSIP_EVSUB_STATE_NULL(0),
  PJSIP_EVSUB_STATE_ACTIVE(4),
  PJSIP_EVSUB_STATE_TERMINATED(5);

  private final int swigValue;

  pjsip_evsub_state(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_evsub_state swigToEnum(int swigValue) {
    for (pjsip_evsub_state value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_evsub_state.class + " with value " + swigValue);
  }
}
