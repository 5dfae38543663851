// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: call info, filled by call_get_info from the stand-in's call state.
package org.pjsip.pjsua;

public class pjsua_call_info {
  /**
   * A new object here has id, acc_id and conf_slot at -1, while the binding's newly allocated
   * struct starts with every field at 0.
   */
  int id = -1;
  int acc_id = -1;
  int state;
  int media_status;
  int conf_slot = -1;
  int role;
  pj_str_t remote_info = new pj_str_t("");
  pjsua_call_setting setting = new pjsua_call_setting();
  int last_status;
  pj_str_t last_status_text = new pj_str_t("");
  long rem_vid_cnt;
  int rem_offerer;

  public pjsua_call_info() {
  }

  public int getId() {
    return id;
  }

  public int getAcc_id() {
    return acc_id;
  }

  public pjsip_inv_state getState() {
    return pjsip_inv_state.swigToEnum(state);
  }

  public pjsua_call_media_status getMedia_status() {
    return pjsua_call_media_status.swigToEnum(media_status);
  }

  public int getConf_slot() {
    return conf_slot;
  }

  public pjsip_role_e getRole() {
    return pjsip_role_e.swigToEnum(role);
  }

  public pj_str_t getRemote_info() {
    return remote_info;
  }

  public pjsua_call_setting getSetting() {
    return setting;
  }

  /** Throws IllegalArgumentException for a code the enum does not know, as the binding does. */
  public pjsip_status_code getLast_status() {
    return pjsip_status_code.swigToEnum(last_status);
  }

  public pj_str_t getLast_status_text() {
    return last_status_text;
  }

  public long getRem_vid_cnt() {
    return rem_vid_cnt;
  }

  public int getRem_offerer() {
    return rem_offerer;
  }
}
