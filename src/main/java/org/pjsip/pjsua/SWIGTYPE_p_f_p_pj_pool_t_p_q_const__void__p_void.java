/*
 * Holds a native address in a long; getCPtr unwraps it, giving 0 for null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void__p_void {
  private long swigCPtr;

  /**
   * Only the address is kept; the ownership flag is discarded.
   */
  protected SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void__p_void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void__p_void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pj_pool_t_p_q_const__void__p_void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
