/*
 * Holds a native address as a long and gives it no behavior; getCPtr returns that address, or 0
 * for a null wrapper.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_enum_pjsua_ip_change_op_int_p_q_const__pjsua_ip_change_op_info__void {
  private long swigCPtr;

  /**
   * The ownership flag is accepted but not stored, so nothing here ever frees the address.
   */
  protected SWIGTYPE_p_f_enum_pjsua_ip_change_op_int_p_q_const__pjsua_ip_change_op_info__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_enum_pjsua_ip_change_op_int_p_q_const__pjsua_ip_change_op_info__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_enum_pjsua_ip_change_op_int_p_q_const__pjsua_ip_change_op_info__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
