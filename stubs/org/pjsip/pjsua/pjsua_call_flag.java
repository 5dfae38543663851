// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_call_flag enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_call_flag {
  PJSUA_CALL_UNHOLD(1),
  PJSUA_CALL_UPDATE_CONTACT(2),
  PJSUA_CALL_INCLUDE_DISABLED_MEDIA(4);

  private final int swigValue;

  pjsua_call_flag(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_call_flag swigToEnum(int swigValue) {
    for (pjsua_call_flag value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_call_flag.class + " with value " + swigValue);
  }
}
