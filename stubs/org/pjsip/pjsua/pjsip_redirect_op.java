// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsip_redirect_op enum with its native values.
package org.pjsip.pjsua;

public enum pjsip_redirect_op {
  PJSIP_REDIRECT_REJECT(0),
  PJSIP_REDIRECT_ACCEPT(1),
  PJSIP_REDIRECT_ACCEPT_REPLACE(2),
  PJSIP_REDIRECT_PENDING(3),
  PJSIP_REDIRECT_STOP(4);

  private final int swigValue;

  pjsip_redirect_op(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsip_redirect_op swigToEnum(int swigValue) {
    for (pjsip_redirect_op value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsip_redirect_op.class + " with value " + swigValue);
  }
}
