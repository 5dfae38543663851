/*
 * Stores a native address as a long and offers nothing else; getCPtr returns the address, or 0 if
 * the wrapper is null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_srtp_setting__void {
  private long swigCPtr;

  /**
   * cMemoryOwn is ignored; only cPtr is recorded.
   */
  protected SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_srtp_setting__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_srtp_setting__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_srtp_setting__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
