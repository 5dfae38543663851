// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: a pj_str_t holds a plain Java string and its length.
package org.pjsip.pjsua;

public class pj_str_t {
  String ptr;
  int slen;

  public pj_str_t() {
  }

  pj_str_t(String value) {
    ptr = value;
    slen = value == null ? 0 : value.length();
  }

  public String getPtr() {
    return ptr;
  }

  public int getSlen() {
    return slen;
  }

  /** The string value, empty for null. */
  static String value(pj_str_t str) {
    if (str == null || str.ptr == null) {
      return "";
    }
    return str.ptr.substring(0, Math.min(Math.max(str.slen, 0), str.ptr.length()));
  }
}
