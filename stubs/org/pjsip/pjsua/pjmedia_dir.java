// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjmedia_dir enum with its native values.
package org.pjsip.pjsua;

public enum pjmedia_dir {
  PJMEDIA_DIR_NONE(0),
  PJMEDIA_DIR_ENCODING(1),
  PJMEDIA_DIR_DECODING(2),
  PJMEDIA_DIR_ENCODING_DECODING(3);

  private final int swigValue;

  pjmedia_dir(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjmedia_dir swigToEnum(int swigValue) {
    for (pjmedia_dir value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjmedia_dir.class + " with value " + swigValue);
  }
}
