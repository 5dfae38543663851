// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: opaque handle; nothing reads into it.
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_evsub {
}
