// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: the event handed to on_call_state; it carries the SIP status code and reason of the message
// that caused the state change.
package org.pjsip.pjsua;

public class pjsip_event {
  final String type;
  final int statusCode;
  final int reasonCode;

  pjsip_event(String type, int statusCode, int reasonCode) {
    this.type = type;
    this.statusCode = statusCode;
    this.reasonCode = reasonCode;
  }

  /**
   * Returns a String here; the binding's getType returns pjsip_event_id_e.
   */
  public String getType() {
    return type;
  }
}
