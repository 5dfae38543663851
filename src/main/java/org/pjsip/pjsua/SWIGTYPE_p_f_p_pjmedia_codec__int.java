/*
 * Holds one native address as a long; getCPtr returns it, or 0 for null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pjmedia_codec__int {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_pjmedia_codec__int(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  /**
   * The empty form stores 0.
   */
  protected SWIGTYPE_p_f_p_pjmedia_codec__int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pjmedia_codec__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
