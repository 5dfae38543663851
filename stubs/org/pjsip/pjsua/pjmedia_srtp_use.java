// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjmedia_srtp_use enum with its native values.
package org.pjsip.pjsua;

public enum pjmedia_srtp_use {
  PJMEDIA_SRTP_DISABLED(0),
  PJMEDIA_SRTP_OPTIONAL(1),
  PJMEDIA_SRTP_MANDATORY(2);

  private final int swigValue;

  pjmedia_srtp_use(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjmedia_srtp_use swigToEnum(int swigValue) {
    for (pjmedia_srtp_use value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjmedia_srtp_use.class + " with value " + swigValue);
  }
}
