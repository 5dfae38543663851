// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsip_role_e enum with its native values.
package org.pjsip.pjsua;

public enum pjsip_role_e {
  PJSIP_ROLE_UAC(0),
  PJSIP_ROLE_UAS(1);

  private final int swigValue;

  pjsip_role_e(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_role_e swigToEnum(int swigValue) {
    for (pjsip_role_e value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_role_e.class + " with value " + swigValue);
  }
}
