// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the pjsua_buddy_status enum with its native values.
package org.pjsip.pjsua;

public enum pjsua_buddy_status {
  PJSUA_BUDDY_STATUS_UNKNOWN(0),
  PJSUA_BUDDY_STATUS_ONLINE(1),
  PJSUA_BUDDY_STATUS_OFFLINE(2);

  private final int swigValue;

  pjsua_buddy_status(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_buddy_status swigToEnum(int swigValue) {
    for (pjsua_buddy_status value : values()) {
      if (value.swigValue == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + pjsua_buddy_status.class + " with value " + swigValue);
  }
}
