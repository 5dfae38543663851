// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the pjsua_media_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

/**
 * Keeps each media setting in a plain Java field with Java defaults (0 or null) rather than in
 * native struct memory; getTurn_auth_cred returns the held credential object itself.
 */
public class pjsua_media_config {
  SWIGTYPE_p_pj_stun_auth_cred turn_auth_cred = new SWIGTYPE_p_pj_stun_auth_cred();
  int enable_turn;
  pj_str_t turn_server;
  int vid_preview_enable_native;
  long channel_count;
  int snd_auto_close_time;
  long ec_tail_len;
  long ec_options;
  int no_vad;
  long quality;
  long clock_rate;
  long snd_clock_rate;
  long audio_frame_ptime;
  int has_ioqueue;
  int enable_ice;

  public pjsua_media_config() {
  }

  public SWIGTYPE_p_pj_stun_auth_cred getTurn_auth_cred() {
    return turn_auth_cred;
  }

  public void setTurn_auth_cred(SWIGTYPE_p_pj_stun_auth_cred value) {
    turn_auth_cred = value;
  }

  public void setEnable_turn(int value) {
    enable_turn = value;
  }

  public void setTurn_server(pj_str_t value) {
    turn_server = value;
  }

  public void setVid_preview_enable_native(int value) {
    vid_preview_enable_native = value;
  }

  public void setChannel_count(long value) {
    channel_count = value;
  }

  public void setSnd_auto_close_time(int value) {
    snd_auto_close_time = value;
  }

  public void setEc_tail_len(long value) {
    ec_tail_len = value;
  }

  public void setEc_options(long value) {
    ec_options = value;
  }

  public void setNo_vad(int value) {
    no_vad = value;
  }

  public void setQuality(long value) {
    quality = value;
  }

  public void setClock_rate(long value) {
    clock_rate = value;
  }

  public void setSnd_clock_rate(long value) {
    snd_clock_rate = value;
  }

  public void setAudio_frame_ptime(long value) {
    audio_frame_ptime = value;
  }

  public void setHas_ioqueue(int value) {
    has_ioqueue = value;
  }

  public void setEnable_ice(int value) {
    enable_ice = value;
  }
}
