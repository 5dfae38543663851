/*
 * Wraps a native address in a long field with no other state; getCPtr hands it back, or 0 when the
 * wrapper is null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_enum_pjsip_evsub_state_p_pjsip_event__void {
  private long swigCPtr;

  /**
   * The second argument is accepted and dropped, so the wrapper takes no part in freeing native
   * memory.
   */
  protected SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_enum_pjsip_evsub_state_p_pjsip_event__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_enum_pjsip_evsub_state_p_pjsip_event__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_enum_pjsip_evsub_state_p_pjsip_event__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
