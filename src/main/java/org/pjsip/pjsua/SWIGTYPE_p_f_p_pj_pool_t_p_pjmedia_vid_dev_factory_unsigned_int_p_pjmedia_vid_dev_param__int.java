/*
 * Wraps one native address as a long with no other behavior; getCPtr returns that long, or 0 for a
 * null wrapper.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pj_pool_t_p_pjmedia_vid_dev_factory_unsigned_int_p_pjmedia_vid_dev_param__int {
  private long swigCPtr;

  /**
   * Records cPtr but not the ownership flag, so the wrapper never frees what it points at.
   */
  protected SWIGTYPE_p_f_p_pj_pool_t_p_pjmedia_vid_dev_factory_unsigned_int_p_pjmedia_vid_dev_param__int(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pj_pool_t_p_pjmedia_vid_dev_factory_unsigned_int_p_pjmedia_vid_dev_param__int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pj_pool_t_p_pjmedia_vid_dev_factory_unsigned_int_p_pjmedia_vid_dev_param__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
