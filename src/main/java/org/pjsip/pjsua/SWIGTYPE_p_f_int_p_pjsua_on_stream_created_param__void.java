/*
 * Carries a native address as a long and nothing more; getCPtr returns it, or 0 for a null
 * argument.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_p_pjsua_on_stream_created_param__void {
  private long swigCPtr;

  /**
   * Only cPtr is kept; cMemoryOwn is ignored.
   */
  protected SWIGTYPE_p_f_int_p_pjsua_on_stream_created_param__void(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_p_pjsua_on_stream_created_param__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsua_on_stream_created_param__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
