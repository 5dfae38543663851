// Stand-in for the pjsip native stack (SWIG binding org.pjsip.pjsua), which is not available on these
// machines: plain value holder for the sipphone_config struct; the engine (PjsuaStandIn) reads its fields.
package org.pjsip.pjsua;

/**
 * Keeps every setting in plain Java fields rather than native memory; extra_aud_codecs starts
 * filled with 64 separate dynamic_factory objects, so getExtra_aud_codecs()[i] is never null, and
 * its count is stored apart from the array.
 */
public class sipphone_config {
  int use_compact_form_headers;
  int use_compact_form_sdp;
  int use_no_update;
  int tcp_keep_alive_interval;
  int tls_keep_alive_interval;
  int tsx_t1_timeout;
  int tsx_t2_timeout;
  int tsx_t4_timeout;
  int use_zrtp;
  pj_str_t storage_folder;
  int add_bandwidth_tias_in_sdp;
  dynamic_factory[] extra_aud_codecs = newFactories(64);
  long extra_aud_codecs_cnt;
  dynamic_factory audio_implementation = new dynamic_factory();

  public sipphone_config() {
  }

  public void setUse_compact_form_headers(int value) {
    use_compact_form_headers = value;
  }

  public void setUse_compact_form_sdp(int value) {
    use_compact_form_sdp = value;
  }

  public void setUse_no_update(int value) {
    use_no_update = value;
  }

  public void setTcp_keep_alive_interval(int value) {
    tcp_keep_alive_interval = value;
  }

  public void setTls_keep_alive_interval(int value) {
    tls_keep_alive_interval = value;
  }

  public void setTsx_t1_timeout(int value) {
    tsx_t1_timeout = value;
  }

  public void setTsx_t2_timeout(int value) {
    tsx_t2_timeout = value;
  }

  public void setTsx_t4_timeout(int value) {
    tsx_t4_timeout = value;
  }

  public void setUse_zrtp(int value) {
    use_zrtp = value;
  }

  public void setStorage_folder(pj_str_t value) {
    storage_folder = value;
  }

  public void setAdd_bandwidth_tias_in_sdp(int value) {
    add_bandwidth_tias_in_sdp = value;
  }

  public dynamic_factory[] getExtra_aud_codecs() {
    return extra_aud_codecs;
  }

  public void setExtra_aud_codecs_cnt(long value) {
    extra_aud_codecs_cnt = value;
  }

  public dynamic_factory getAudio_implementation() {
    return audio_implementation;
  }

  public void setAudio_implementation(dynamic_factory value) {
    audio_implementation = value;
  }

  private static dynamic_factory[] newFactories(int n) {
    dynamic_factory[] a = new dynamic_factory[n];
    for (int i = 0; i < n; i++) {
      a[i] = new dynamic_factory();
    }
    return a;
  }
}
