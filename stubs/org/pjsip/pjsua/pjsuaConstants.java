// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the constants of the binding.
package org.pjsip.pjsua;

public interface pjsuaConstants {
  int PJ_SUCCESS = 0;
  int PJ_TRUE = 1;
  int PJ_FALSE = 0;
  pjsua_callback WRAPPER_CALLBACK_STRUCT = new pjsua_callback();
}
