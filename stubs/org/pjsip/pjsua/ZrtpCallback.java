// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the ZRTP callback base class registered through pjsua.setZrtpCallbackObject. The stand-in
// has no ZRTP, so nothing is ever called on it.
package org.pjsip.pjsua;

public class ZrtpCallback {
  public ZrtpCallback() {
  }
}
