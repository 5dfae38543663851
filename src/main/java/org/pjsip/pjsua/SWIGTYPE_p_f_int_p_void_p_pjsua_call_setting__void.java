/*
 * Keeps one native address in a long; getCPtr unwraps it and maps a null wrapper to 0.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_p_void_p_pjsua_call_setting__void {
  private long swigCPtr;

  /**
   * The ownership flag is not stored, only the address.
   */
  protected SWIGTYPE_p_f_int_p_void_p_pjsua_call_setting__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_p_void_p_pjsua_call_setting__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_p_void_p_pjsua_call_setting__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
