/*
 * Opaque long holding a native address; getCPtr returns it, and returns 0 when passed null.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pj_pool_factory__p_pjmedia_vid_dev_factory {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_pj_pool_factory__p_pjmedia_vid_dev_factory(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  /**
   * The no-argument form leaves the stored address at 0.
   */
  protected SWIGTYPE_p_f_p_pj_pool_factory__p_pjmedia_vid_dev_factory() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pj_pool_factory__p_pjmedia_vid_dev_factory obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
