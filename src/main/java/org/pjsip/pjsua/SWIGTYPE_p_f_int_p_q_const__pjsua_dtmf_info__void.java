/*
 * Holds a native address as a long with no behavior; getCPtr returns it, or 0 for null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_p_q_const__pjsua_dtmf_info__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_p_q_const__pjsua_dtmf_info__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  /**
   * Builds an empty wrapper whose address is 0.
   */
  protected SWIGTYPE_p_f_int_p_q_const__pjsua_dtmf_info__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pjsua_dtmf_info__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
