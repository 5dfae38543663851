/*
 * Opaque carrier of one native address as a long; getCPtr gives that value back, returning 0 for a
 * null wrapper so callers can pass an absent value through.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_pjsip_rx_data_p_void_p_int_p_enum_pjsip_status_code_p_pjsua_call_setting__void {
  private long swigCPtr;

  /**
   * Stores cPtr as given; the ownership flag is not kept, and no method here releases the address.
   */
  protected SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_pjsip_rx_data_p_void_p_int_p_enum_pjsip_status_code_p_pjsua_call_setting__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_pjsip_rx_data_p_void_p_int_p_enum_pjsip_status_code_p_pjsua_call_setting__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_pjsip_rx_data_p_void_p_int_p_enum_pjsip_status_code_p_pjsua_call_setting__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
