// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsip_ssl_method enum with its native values.
package org.pjsip.pjsua;

public enum pjsip_ssl_method {
  PJSIP_SSL_UNSPECIFIED_METHOD(0),
  PJSIP_TLSV1_METHOD(31),
  PJSIP_TLSV1_1_METHOD(32),
  PJSIP_TLSV1_2_METHOD(33),
  PJSIP_TLSV1_3_METHOD(34),
  PJSIP_SSLV2_METHOD(20),
  PJSIP_SSLV3_METHOD(30),
  PJSIP_SSLV23_METHOD(23);

  private final int swigValue;

  pjsip_ssl_method(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_ssl_method swigToEnum(int swigValue) {
    for (pjsip_ssl_method value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_ssl_method.class + " with value " + swigValue);
  }
}
