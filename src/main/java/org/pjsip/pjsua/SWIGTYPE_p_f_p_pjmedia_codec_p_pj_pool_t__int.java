/*
 * Keeps a native address in a long; getCPtr gives it back, mapping a null wrapper to 0.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pjmedia_codec_p_pj_pool_t__int {
  private long swigCPtr;

  /**
   * cMemoryOwn is ignored; only the address stays.
   */
  protected SWIGTYPE_p_f_p_pjmedia_codec_p_pj_pool_t__int(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pjmedia_codec_p_pj_pool_t__int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pjmedia_codec_p_pj_pool_t__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
