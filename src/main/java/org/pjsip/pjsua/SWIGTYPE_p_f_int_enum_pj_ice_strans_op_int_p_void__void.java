/*
 * Opaque holder for a native address stored as a long; getCPtr unwraps it, returning 0 when given
 * null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_enum_pj_ice_strans_op_int_p_void__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_enum_pj_ice_strans_op_int_p_void__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  /**
   * With no address given, the wrapper holds 0.
   */
  protected SWIGTYPE_p_f_int_enum_pj_ice_strans_op_int_p_void__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_enum_pj_ice_strans_op_int_p_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
