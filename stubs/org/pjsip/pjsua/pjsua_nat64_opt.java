// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_nat64_opt enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_nat64_opt {
  PJSUA_NAT64_DISABLED(0),
  PJSUA_NAT64_ENABLED(1);

  private final int swigValue;

  pjsua_nat64_opt(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_nat64_opt swigToEnum(int swigValue) {
    for (pjsua_nat64_opt value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_nat64_opt.class + " with value " + swigValue);
  }
}
