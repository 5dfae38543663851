/*
 * Opaque native address stored as a long; getCPtr returns it, or 0 when the wrapper passed in is
 * null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void_unsigned_int__p_void {
  private long swigCPtr;

  /**
   * The boolean argument is accepted but not stored anywhere.
   */
  protected SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void_unsigned_int__p_void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void_unsigned_int__p_void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void_unsigned_int__p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
