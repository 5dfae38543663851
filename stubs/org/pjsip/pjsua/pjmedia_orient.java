// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjmedia_orient enum with its native values.
package org.pjsip.pjsua;

public enum pjmedia_orient {
  PJMEDIA_ORIENT_UNKNOWN(0),
  PJMEDIA_ORIENT_NATURAL(1),
  PJMEDIA_ORIENT_ROTATE_90DEG(2),
  PJMEDIA_ORIENT_ROTATE_180DEG(3),
  PJMEDIA_ORIENT_ROTATE_270DEG(4);

  private final int swigValue;

  pjmedia_orient(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjmedia_orient swigToEnum(int swigValue) {
    for (pjmedia_orient value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjmedia_orient.class + " with value " + swigValue);
  }
}
