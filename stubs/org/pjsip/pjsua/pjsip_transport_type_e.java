// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsip_transport_type_e enum with its native values.
package org.pjsip.pjsua;

public enum pjsip_transport_type_e {
  PJSIP_TRANSPORT_UDP(1),
  PJSIP_TRANSPORT_TCP(2),
  PJSIP_TRANSPORT_TLS(3),
  PJSIP_TRANSPORT_UDP6(129),
  PJSIP_TRANSPORT_TCP6(130),
  PJSIP_TRANSPORT_TLS6(131);

  private final int swigValue;

  pjsip_transport_type_e(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_transport_type_e swigToEnum(int swigValue) {
    for (pjsip_transport_type_e value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_transport_type_e.class + " with value " + swigValue);
  }
}
