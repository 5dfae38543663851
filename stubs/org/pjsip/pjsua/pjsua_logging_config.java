// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_logging_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

public class pjsua_logging_config {
  long console_level;
  long level;
  int msg_logging;

  public pjsua_logging_config() {
  }

  public void setConsole_level(long value) {
    console_level = value;
  }

  public void setLevel(long value) {
    level = value;
  }

  public void setMsg_logging(int value) {
    msg_logging = value;
  }
}
