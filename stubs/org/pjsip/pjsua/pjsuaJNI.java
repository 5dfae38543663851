// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the one JNI getter the code reads.
package org.pjsip.pjsua;

public class pjsuaJNI {
  /** pjmedia's default capture device id. */
  public static int PJMEDIA_VID_DEFAULT_CAPTURE_DEV_get() {
    return -1;
  }
}
