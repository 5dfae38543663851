// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_ipv6_use enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_ipv6_use {
  PJSUA_IPV6_DISABLED(0),
  PJSUA_IPV6_ENABLED(1);

  private final int swigValue;

  pjsua_ipv6_use(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_ipv6_use swigToEnum(int swigValue) {
    for (pjsua_ipv6_use value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_ipv6_use.class + " with value " + swigValue);
  }
}
