// Stand-in for the pjsip native stack (libpjsipjni + org.pjsip.pjsua), which can't be had on these
// machines. This is its engine and its host-side control:
// - Accounts, registrations and calls are kept in memory; no packet leaves the process.
// - Every pjsua function changes the state under one lock and returns at once, like the native API.
// - The Callback registered through pjsua.setCallbackObject is fired as the stack fires it
//   (on_reg_state, on_incoming_call, on_call_state, on_call_media_state, on_call_rx_offer,
//   on_call_transfer_status, on_dtmf_digit) on one "pjsua-worker" thread, in the order the events happened.
//   Callbacks may call back into pjsua.
// - The public static methods below let a run play the registrar and the remote party: answer a
//   REGISTER with a given status code, ring an incoming call from a given address, ring/answer/
//   reject/hang up an outgoing call, hold, send DTMF, offer video; and read what the app sent (registrations,
//   calls, DTMF, transfer targets, conference links).
package org.pjsip.pjsua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps pjsua's accounts, calls and bridge links in static maps that every entry point changes
 * under the class lock, then hands the matching callback to fire, which runs it on a single daemon
 * thread and counts it in pendingEvents so awaitIdle can wait for the queue to drain. Each queued
 * callback checks exists first, so a call dropped by destroy or reset gets no late events. A
 * disconnected call stays in calls until its own on_call_state has run, which removes it. Its
 * final code is kept in endedStatus, and a REFER target in transferTargets, so getters still
 * answer after the call is gone.
 */
public final class PjsuaStandIn {
  static final int PJ_EINVAL = 70004;
  static final int PJ_ETOOMANY = 70010;
  static final int PJ_EINVALIDOP = 70013;
  static final int PJSIP_EINVALIDURI = 171039;
  static final int MAX_CALLS = 4;

  private static final String[] AUDIO_CODECS = {"PCMU/8000/1", "PCMA/8000/1", "G722/16000/1"};
  private static final String[] VIDEO_CODECS = {"H264/97"};

  private static final AtomicInteger pendingEvents = new AtomicInteger();
  private static ExecutorService worker;

  private static Callback callback;
  private static boolean created;
  private static boolean initialized;
  private static boolean started;
  private static int nextTransportId;
  private static boolean soundDevice = true;
  private static int registrationResponse;
  private static int outgoingResponse;
  private static final TreeMap<Integer, Account> accounts = new TreeMap<>();
  private static final TreeMap<Integer, Call> calls = new TreeMap<>();
  private static final Set<String> confLinks = new LinkedHashSet<>();
  private static final Map<String, Short> codecPriorities = new HashMap<>();
  private static final List<String> registerRequests = new ArrayList<>();
  /** REFER targets by call id; kept after the transferred call ends, for a run to read. */
  private static final Map<Integer, String> transferTargets = new HashMap<>();
  /** The final status of each ended call by id, readable after the call is dropped. */
  private static final Map<Integer, Integer> endedStatus = new HashMap<>();

  private PjsuaStandIn() {
  }

  static final class Account {
    final int id;
    pjsua_acc_config config;
    int status;
    String statusText = "";
    int expires = -1;
    boolean online;

    Account(int id, pjsua_acc_config config) {
      this.id = id;
      this.config = config;
    }
  }

  static final class Call {
    final int id;
    final int accId;
    final int role;
    final String remoteUri;
    final String localUri;
    int state;
    int mediaStatus;
    int confSlot = -1;
    int lastStatus;
    String lastStatusText = "";
    long audCnt = 1;
    long vidCnt;
    long remVidCnt;
    int remOfferer;
    int videoDir;
    boolean sasVerified;
    final StringBuilder dtmf = new StringBuilder();
    String transferTarget;

    Call(int id, int accId, int role, String remoteUri, String localUri) {
      this.id = id;
      this.accId = accId;
      this.role = role;
      this.remoteUri = remoteUri;
      this.localUri = localUri;
    }

    boolean ended() {
      return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue();
    }
  }

  // ------------------------------------------------------------------------------------------
  // Host-side control
  // ------------------------------------------------------------------------------------------

  /** Drops every account, call and script and waits for queued callbacks. */
  public static void reset() {
    awaitIdle(2000);
    synchronized (PjsuaStandIn.class) {
      callback = null;
      created = false;
      initialized = false;
      started = false;
      nextTransportId = 0;
      soundDevice = true;
      registrationResponse = 0;
      outgoingResponse = 0;
      accounts.clear();
      calls.clear();
      confLinks.clear();
      codecPriorities.clear();
      registerRequests.clear();
      transferTargets.clear();
      endedStatus.clear();
    }
  }

  /**
   * The status code the registrar answers each REGISTER with (e.g. 200, 403). 0 (the default)
   * answers 200 when the account carries credentials and 401 when it has none.
   */
  public static synchronized void setRegistrationResponse(int statusCode) {
    registrationResponse = statusCode;
  }

  /**
   * How the remote party answers each new outgoing call: 0 (the default) leaves it in CALLING for
   * the run to play; 180 rings; 200 rings and answers; 300..699 rejects with that code.
   */
  public static synchronized void setOutgoingResponse(int statusCode) {
    outgoingResponse = statusCode;
  }

  /** Rings an incoming call on the account from fromUri (e.g. "\"Bob\" <sip:bob@host>"); returns its id or -1. */
  public static int incomingCall(int accId, String fromUri, boolean withVideo) {
    final Call call;
    synchronized (PjsuaStandIn.class) {
      Account account = accounts.get(accId);
      if (!started || account == null) {
        return -1;
      }
      int id = freeCallId();
      if (id < 0) {
        return -1;
      }
      call = new Call(id, accId, pjsip_role_e.PJSIP_ROLE_UAS.swigValue(), fromUri, str(account.config.id));
      call.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING.swigValue();
      call.remOfferer = 1;
      call.remVidCnt = withVideo ? 1 : 0;
      call.vidCnt = call.remVidCnt;
      calls.put(id, call);
    }
    final int accountId = accId;
    fire(new Runnable() {
      @Override
      public void run() {
        Callback cb = callback;
        if (cb != null && exists(call.id)) {
          cb.on_incoming_call(accountId, call.id, new pjsip_rx_data());
        }
      }
    });
    return call.id;
  }

  /** The remote party of an outgoing call answers 180 Ringing. */
  public static synchronized boolean remoteRinging(int callId) {
    Call call = calls.get(callId);
    if (call == null || call.ended() || call.role != 0 || call.state > 3) {
      return false;
    }
    setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue(), 180, "Ringing");
    return true;
  }

  /** The remote party of an outgoing call answers 200 OK: the call is confirmed and its media active. */
  public static synchronized boolean remoteAnswer(int callId) {
    Call call = calls.get(callId);
    if (call == null || call.ended() || call.role != 0 || call.state > 3) {
      return false;
    }
    call.remVidCnt = call.vidCnt;
    confirm(call, 200, "OK");
    return true;
  }

  /** The remote party rejects an outgoing call that is not yet answered (e.g. 486, 603). */
  public static synchronized boolean remoteReject(int callId, int statusCode) {
    Call call = calls.get(callId);
    if (call == null || call.ended() || call.role != 0 || call.state > 3) {
      return false;
    }
    disconnect(call, statusCode, reason(statusCode));
    return true;
  }

  /** The remote party hangs up (BYE, or CANCEL for an incoming call not yet answered). */
  public static synchronized boolean remoteHangup(int callId) {
    Call call = calls.get(callId);
    if (call == null || call.ended()) {
      return false;
    }
    if (call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
      disconnect(call, 200, "Normal call clearing");
    } else {
      disconnect(call, 487, "Request Terminated");
    }
    return true;
  }

  /** The remote party puts a confirmed call on hold (or resumes it). */
  public static synchronized boolean remoteHold(int callId, boolean hold) {
    Call call = calls.get(callId);
    if (call == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
      return false;
    }
    call.mediaStatus = hold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD.swigValue()
        : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE.swigValue();
    mediaChanged(call);
    return true;
  }

  /** The remote party re-INVITEs a confirmed call with a video stream; on_call_rx_offer decides. */
  public static synchronized boolean remoteVideoOffer(final int callId) {
    final Call call = calls.get(callId);
    if (call == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
      return false;
    }
    call.remVidCnt = 1;
    call.remOfferer = 1;
    fire(new Runnable() {
      @Override
      public void run() {
        pjsua_call_setting opt = new pjsua_call_setting();
        Callback cb = callback;
        synchronized (PjsuaStandIn.class) {
          opt.aud_cnt = call.audCnt;
          opt.vid_cnt = call.vidCnt;
        }
        if (cb != null && exists(callId)) {
          cb.on_call_rx_offer(callId, new pjmedia_sdp_session(), new SWIGTYPE_p_pjsip_status_code(), opt);
        }
        synchronized (PjsuaStandIn.class) {
          if (!call.ended()) {
            call.vidCnt = opt.vid_cnt;
            call.videoDir = opt.vid_cnt > 0 ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING.swigValue() : 0;
            mediaChanged(call);
          }
        }
      }
    });
    return true;
  }

  /** The remote party sends DTMF digits on a confirmed call: on_dtmf_digit fires once per digit. */
  public static synchronized boolean remoteDtmf(final int callId, String digits) {
    Call call = calls.get(callId);
    if (call == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue() || digits == null) {
      return false;
    }
    for (final char digit : digits.toCharArray()) {
      fire(new Runnable() {
        @Override
        public void run() {
          Callback cb = callback;
          if (cb != null && exists(callId)) {
            cb.on_dtmf_digit(callId, digit);
          }
        }
      });
    }
    return true;
  }

  /** Waits until every queued callback has run; false on timeout. */
  public static boolean awaitIdle(long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (pendingEvents.get() > 0) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  public static synchronized boolean isStarted() {
    return started;
  }

  /** True while the account exists and its last REGISTER was answered 2xx with a non-zero expiry. */
  public static synchronized boolean isRegistered(int accId) {
    Account account = accounts.get(accId);
    return account != null && account.status / 100 == 2 && account.expires > 0;
  }

  public static synchronized List<Integer> getAccountIds() {
    return new ArrayList<>(accounts.keySet());
  }

  /** The account's id URI as the app configured it ("" when unknown). */
  public static synchronized String getAccountUri(int accId) {
    Account account = accounts.get(accId);
    return account == null ? "" : str(account.config.id);
  }

  /** The password the account authenticates with ("" when unknown or none). */
  public static synchronized String getAccountPassword(int accId) {
    Account account = accounts.get(accId);
    return account == null || account.config.cred_count == 0 ? "" : str(account.config.cred_info.data);
  }

  /** Each REGISTER the app sent, as "<registrar uri> expires=<n>" (n = 0 for an unregistration). */
  public static synchronized List<String> getRegisterRequests() {
    return new ArrayList<>(registerRequests);
  }

  /** Ids of the calls the stack still holds (a disconnected call stays until its callback ran). */
  public static synchronized List<Integer> getCallIds() {
    return new ArrayList<>(calls.keySet());
  }

  /** pjsip_inv_state value of the call, -1 when the stack holds no such call. */
  public static synchronized int getCallState(int callId) {
    Call call = calls.get(callId);
    return call == null ? -1 : call.state;
  }

  /** pjsua_call_media_status value of the call, -1 when unknown. */
  public static synchronized int getMediaStatus(int callId) {
    Call call = calls.get(callId);
    return call == null ? -1 : call.mediaStatus;
  }

  public static synchronized int getLastStatus(int callId) {
    Call call = calls.get(callId);
    return call == null ? endedStatus.getOrDefault(callId, -1) : call.lastStatus;
  }

  public static synchronized String getRemoteUri(int callId) {
    Call call = calls.get(callId);
    return call == null ? null : call.remoteUri;
  }

  /** DTMF digits the app sent on the call (RTP or SIP INFO). */
  public static synchronized String getDtmfDigits(int callId) {
    Call call = calls.get(callId);
    return call == null ? null : call.dtmf.toString();
  }

  /** Where the app transferred the call to (REFER target), null if it did not. */
  public static synchronized String getTransferTarget(int callId) {
    Call call = calls.get(callId);
    return call == null ? transferTargets.get(callId) : call.transferTarget;
  }

  /** Video stream direction of the call as a pjmedia_dir value (0 = no video). */
  public static synchronized int getVideoDirection(int callId) {
    Call call = calls.get(callId);
    return call == null ? 0 : call.videoDir;
  }

  /** Conference bridge links as "src->dst". */
  public static synchronized List<String> getConfLinks() {
    return new ArrayList<>(confLinks);
  }

  public static synchronized boolean hasSoundDevice() {
    return soundDevice;
  }

  // ------------------------------------------------------------------------------------------
  // Engine (called by pjsua)
  // ------------------------------------------------------------------------------------------

  static void fire(final Runnable event) {
    ExecutorService executor;
    synchronized (PjsuaStandIn.class) {
      if (worker == null) {
        worker = Executors.newSingleThreadExecutor(r -> {
          Thread thread = new Thread(r, "pjsua-worker");
          thread.setDaemon(true);
          return thread;
        });
      }
      executor = worker;
    }
    pendingEvents.incrementAndGet();
    executor.execute(() -> {
      try {
        event.run();
      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        pendingEvents.decrementAndGet();
      }
    });
  }

  static String str(pj_str_t value) {
    return pj_str_t.value(value);
  }

  static synchronized boolean exists(int callId) {
    return calls.containsKey(callId);
  }

  static synchronized void setCallback(Callback cb) {
    callback = cb;
  }

  static synchronized int create() {
    created = true;
    return 0;
  }

  static synchronized int init() {
    if (!created) {
      return PJ_EINVALIDOP;
    }
    initialized = true;
    return 0;
  }

  static synchronized int createTransport(int[] id) {
    if (!initialized) {
      return PJ_EINVALIDOP;
    }
    if (id != null && id.length > 0) {
      id[0] = nextTransportId;
    }
    nextTransportId++;
    return 0;
  }

  static synchronized int start() {
    if (!initialized) {
      return PJ_EINVALIDOP;
    }
    started = true;
    return 0;
  }

  /** Ends the calls and drops the accounts (sending their unregistration) without callbacks. */
  static synchronized int destroy() {
    for (Account account : accounts.values()) {
      if (account.expires > 0) {
        registerRequests.add(str(account.config.reg_uri) + " expires=0");
      }
    }
    accounts.clear();
    calls.clear();
    confLinks.clear();
    callback = null;
    created = false;
    initialized = false;
    started = false;
    nextTransportId = 0;
    return 0;
  }

  /**
   * Checks only for a sip or sips scheme, an optional angle-bracket pair and a non-empty host
   * without spaces, whereas pjsua runs the URI through the full SIP parser. Some strings that
   * pjsua rejects therefore pass here: for example "sip:host?x" passes, because the host is cut
   * off at the question mark.
   */
  static synchronized int verifyUri(String uri) {
    if (uri == null) {
      return PJSIP_EINVALIDURI;
    }
    String value = uri.trim();
    int open = value.indexOf('<');
    if (open >= 0) {
      int close = value.indexOf('>', open);
      if (close < 0) {
        return PJSIP_EINVALIDURI;
      }
      value = value.substring(open + 1, close);
    }
    String rest;
    if (value.startsWith("sip:")) {
      rest = value.substring(4);
    } else if (value.startsWith("sips:")) {
      rest = value.substring(5);
    } else {
      return PJSIP_EINVALIDURI;
    }
    int at = rest.lastIndexOf('@');
    String host = at >= 0 ? rest.substring(at + 1) : rest;
    int end = host.length();
    for (char stop : new char[]{':', ';', '?'}) {
      int index = host.indexOf(stop);
      if (index >= 0 && index < end) {
        end = index;
      }
    }
    host = host.substring(0, end);
    if (host.isEmpty() || host.contains(" ") || (at == 0)) {
      return PJSIP_EINVALIDURI;
    }
    return 0;
  }

  static synchronized int accAdd(pjsua_acc_config config, int[] outId) {
    if (!initialized || config == null || verifyUri(str(config.id)) != 0) {
      return PJ_EINVAL;
    }
    int id = 0;
    while (accounts.containsKey(id)) {
      id++;
    }
    Account account = new Account(id, config);
    accounts.put(id, account);
    if (outId != null && outId.length > 0) {
      outId[0] = id;
    }
    if (config.register_on_acc_add != 0) {
      register(account, true);
    }
    return 0;
  }

  /**
   * Only swaps in the new config and sends no REGISTER, whereas pjsua_acc_modify re-registers the
   * account when its registration settings change. The new registrar and credentials are used only
   * at the next accSetRegistration.
   */
  static synchronized int accModify(int accId, pjsua_acc_config config) {
    Account account = accounts.get(accId);
    if (account == null || config == null) {
      return PJ_EINVAL;
    }
    account.config = config;
    return 0;
  }

  static synchronized int accDel(int accId) {
    Account account = accounts.remove(accId);
    if (account == null) {
      return PJ_EINVAL;
    }
    if (account.expires > 0) {
      registerRequests.add(str(account.config.reg_uri) + " expires=0");
    }
    return 0;
  }

  static synchronized int accSetRegistration(int accId, boolean renew) {
    Account account = accounts.get(accId);
    if (account == null || !started) {
      return PJ_EINVAL;
    }
    register(account, renew);
    return 0;
  }

  private static void register(final Account account, boolean renew) {
    pjsua_acc_config config = account.config;
    if (renew) {
      int code = registrationResponse;
      if (code == 0) {
        boolean hasCredentials = config.cred_count > 0 && config.cred_info != null
            && !str(config.cred_info.username).isEmpty();
        code = hasCredentials ? 200 : 401;
      }
      long expires = config.reg_timeout > 0 ? config.reg_timeout : 300;
      registerRequests.add(str(config.reg_uri) + " expires=" + expires);
      account.status = code;
      account.statusText = reason(code);
      account.expires = code / 100 == 2 ? (int) expires : -1;
    } else {
      registerRequests.add(str(config.reg_uri) + " expires=0");
      account.status = 200;
      account.statusText = "OK";
      account.expires = -1;
    }
    final int accId = account.id;
    fire(new Runnable() {
      @Override
      public void run() {
        Callback cb = callback;
        if (cb != null) {
          cb.on_reg_state(accId);
        }
      }
    });
  }

  static synchronized int accSetOnline(int accId, boolean online) {
    Account account = accounts.get(accId);
    if (account == null) {
      return PJ_EINVAL;
    }
    account.online = online;
    return 0;
  }

  static synchronized int accGetInfo(int accId, pjsua_acc_info info) {
    Account account = accounts.get(accId);
    if (account == null || info == null) {
      return PJ_EINVAL;
    }
    info.status = account.status;
    info.status_text = new pj_str_t(account.statusText);
    info.expires = account.expires;
    return 0;
  }

  /**
   * Always returns the lowest account id and looks at no destination URI, whereas
   * pjsua_acc_find_for_outgoing matches the target URI against the accounts and falls back to the
   * default account only when none matches.
   */
  static synchronized int accFindForOutgoing() {
    return accounts.isEmpty() ? -1 : accounts.firstKey();
  }

  static synchronized int accExists(int accId) {
    return accounts.containsKey(accId) ? 0 : PJ_EINVAL;
  }

  private static int freeCallId() {
    if (calls.size() >= MAX_CALLS) {
      return -1;
    }
    int id = 0;
    while (calls.containsKey(id)) {
      id++;
    }
    return id;
  }

  static synchronized int makeCall(int accId, String uri, pjsua_call_setting setting, int[] outId) {
    Account account = accounts.get(accId);
    if (!started || account == null) {
      return PJ_EINVAL;
    }
    if (verifyUri(uri) != 0) {
      return PJSIP_EINVALIDURI;
    }
    int id = freeCallId();
    if (id < 0) {
      return PJ_ETOOMANY;
    }
    Call call = new Call(id, accId, pjsip_role_e.PJSIP_ROLE_UAC.swigValue(), uri, str(account.config.id));
    if (setting != null) {
      call.audCnt = setting.aud_cnt;
      call.vidCnt = setting.vid_cnt;
    }
    calls.put(id, call);
    if (outId != null && outId.length > 0) {
      outId[0] = id;
    }
    setState(call, pjsip_inv_state.PJSIP_INV_STATE_CALLING.swigValue(), 0, "");
    int script = outgoingResponse;
    if (script == 180 || script == 200) {
      remoteRinging(id);
      if (script == 200) {
        remoteAnswer(id);
      }
    } else if (script >= 300) {
      remoteReject(id, script);
    }
    return 0;
  }

  static synchronized int answer(int callId, pjsua_call_setting setting, long code) {
    Call call = calls.get(callId);
    if (call == null || call.ended() || call.role != 1 || call.state > 3) {
      return PJ_EINVALIDOP;
    }
    int status = (int) code;
    if (status >= 100 && status < 200) {
      setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue(), status, reason(status));
    } else if (status >= 200 && status < 300) {
      if (setting != null) {
        call.audCnt = setting.aud_cnt;
        call.vidCnt = Math.min(setting.vid_cnt, call.remVidCnt);
      }
      confirm(call, status, reason(status));
    } else if (status >= 300) {
      disconnect(call, status, reason(status));
    } else {
      return PJ_EINVAL;
    }
    return 0;
  }

  static synchronized int hangup(int callId, long code) {
    Call call = calls.get(callId);
    if (call == null || call.ended()) {
      return PJ_EINVAL;
    }
    int status = (int) code;
    if (status == 0) {
      if (call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
        status = 200;
      } else if (call.role == 1) {
        status = 603;
      } else {
        status = 487;
      }
    }
    disconnect(call, status, status == 200 ? "Normal call clearing" : reason(status));
    return 0;
  }

  static synchronized int hold(int callId) {
    Call call = confirmed(callId);
    if (call == null) {
      return PJ_EINVALIDOP;
    }
    call.mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD.swigValue();
    mediaChanged(call);
    return 0;
  }

  static synchronized int reinvite(int callId, long flags, pjsua_call_setting setting) {
    Call call = confirmed(callId);
    if (call == null) {
      return PJ_EINVALIDOP;
    }
    if ((flags & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0
        && call.mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD.swigValue()) {
      call.mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE.swigValue();
    }
    if (setting != null) {
      call.audCnt = setting.aud_cnt;
      call.vidCnt = setting.vid_cnt;
      call.remVidCnt = setting.vid_cnt;
      call.videoDir = setting.vid_cnt > 0 ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING.swigValue() : 0;
    }
    mediaChanged(call);
    return 0;
  }

  /**
   * The final NOTIFY is reported as 200 right away and the transferred call is then always ended
   * with 200 "Call transferred". Whatever the callback writes through its last argument is
   * ignored. pjsua itself leaves hanging up the transferred call to the application.
   */
  static synchronized int transfer(final int callId, String target) {
    Call call = confirmed(callId);
    if (call == null) {
      return PJ_EINVALIDOP;
    }
    if (verifyUri(target) != 0) {
      return PJSIP_EINVALIDURI;
    }
    call.transferTarget = target;
    transferTargets.put(callId, target);
    fire(transferStatus(callId, 100, "Accepted", 0));
    fire(transferStatus(callId, 200, "OK", 1));
    fire(new Runnable() {
      @Override
      public void run() {
        synchronized (PjsuaStandIn.class) {
          Call transferred = calls.get(callId);
          if (transferred != null && !transferred.ended()) {
            disconnect(transferred, 200, "Call transferred");
          }
        }
      }
    });
    return 0;
  }

  static synchronized String remoteUriOf(int callId) {
    Call call = calls.get(callId);
    return call == null ? null : call.remoteUri;
  }

  private static Runnable transferStatus(final int callId, final int code, final String text, final int isFinal) {
    return new Runnable() {
      @Override
      public void run() {
        Callback cb = callback;
        if (cb != null && exists(callId)) {
          cb.on_call_transfer_status(callId, code, new pj_str_t(text), isFinal, new SWIGTYPE_p_int());
        }
      }
    };
  }

  static synchronized int dtmf(int callId, String digits) {
    Call call = confirmed(callId);
    if (call == null || call.mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE.swigValue()) {
      return PJ_EINVALIDOP;
    }
    call.dtmf.append(digits);
    return 0;
  }

  static synchronized int isActive(int callId) {
    Call call = calls.get(callId);
    return call != null && !call.ended() ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE;
  }

  static synchronized int callGetInfo(int callId, pjsua_call_info info) {
    Call call = calls.get(callId);
    if (call == null || info == null) {
      return PJ_EINVAL;
    }
    info.id = call.id;
    info.acc_id = call.accId;
    info.state = call.state;
    info.media_status = call.mediaStatus;
    info.conf_slot = call.confSlot;
    info.role = call.role;
    info.remote_info = new pj_str_t(call.remoteUri);
    info.setting = new pjsua_call_setting();
    info.setting.aud_cnt = call.audCnt;
    info.setting.vid_cnt = call.vidCnt;
    info.last_status = call.lastStatus;
    info.last_status_text = new pj_str_t(call.lastStatusText);
    info.rem_vid_cnt = call.remVidCnt;
    info.rem_offerer = call.remOfferer;
    return 0;
  }

  static synchronized int videoStreamIndex(int callId) {
    Call call = calls.get(callId);
    return call != null && call.vidCnt > 0 && call.videoDir != 0 ? 1 : -1;
  }

  static synchronized int videoRunning(int callId, int streamIndex, int dir) {
    Call call = calls.get(callId);
    if (call == null || streamIndex != 1 || call.vidCnt == 0
        || call.mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE.swigValue()) {
      return pjsuaConstants.PJ_FALSE;
    }
    return (call.videoDir & dir) == dir ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE;
  }

  static synchronized int setVideoStream(int callId, pjsua_call_vid_strm_op op, pjsua_call_vid_strm_op_param param) {
    Call call = confirmed(callId);
    if (call == null || op == null) {
      return PJ_EINVALIDOP;
    }
    int dir = param != null && param.dir != null ? param.dir.swigValue()
        : pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING.swigValue();
    switch (op) {
      case PJSUA_CALL_VID_STRM_ADD:
        call.vidCnt = 1;
        call.remVidCnt = 1;
        call.videoDir = dir;
        mediaChanged(call);
        break;
      case PJSUA_CALL_VID_STRM_REMOVE:
        call.vidCnt = 0;
        call.videoDir = 0;
        mediaChanged(call);
        break;
      case PJSUA_CALL_VID_STRM_CHANGE_DIR:
        call.videoDir = dir;
        mediaChanged(call);
        break;
      case PJSUA_CALL_VID_STRM_START_TRANSMIT:
        call.videoDir |= pjmedia_dir.PJMEDIA_DIR_ENCODING.swigValue();
        break;
      case PJSUA_CALL_VID_STRM_STOP_TRANSMIT:
        call.videoDir &= ~pjmedia_dir.PJMEDIA_DIR_ENCODING.swigValue();
        break;
      default:
        break;
    }
    return 0;
  }

  static synchronized int sasVerified(int callId, boolean verified) {
    Call call = calls.get(callId);
    if (call == null) {
      return PJ_EINVAL;
    }
    call.sasVerified = verified;
    return 0;
  }

  static synchronized zrtp_state_info zrtpInfo(int callId) {
    zrtp_state_info info = new zrtp_state_info();
    Call call = calls.get(callId);
    info.sas_verified = call != null && call.sasVerified ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE;
    info.secure = pjsuaConstants.PJ_FALSE;
    return info;
  }

  /**
   * Accepts any pair of non-negative slots, even slots that no call or port occupies, whereas the
   * conference bridge rejects a slot with no port with PJ_EINVAL. Links are stored as "src->dst"
   * strings, and disconnect later removes them by matching the slot number at either end.
   */
  static synchronized int confConnect(int source, int sink, boolean connect) {
    if (source < 0 || sink < 0) {
      return PJ_EINVAL;
    }
    if (connect) {
      confLinks.add(source + "->" + sink);
    } else {
      confLinks.remove(source + "->" + sink);
    }
    return 0;
  }

  static synchronized void setSoundDevice(boolean present) {
    soundDevice = present;
  }

  static int audioCodecCount() {
    return AUDIO_CODECS.length;
  }

  static String audioCodec(int index) {
    return index >= 0 && index < AUDIO_CODECS.length ? AUDIO_CODECS[index] : "";
  }

  static int videoCodecCount() {
    return VIDEO_CODECS.length;
  }

  static String videoCodec(int index) {
    return index >= 0 && index < VIDEO_CODECS.length ? VIDEO_CODECS[index] : "";
  }

  /**
   * Needs the exact full id, such as "PCMU/8000/1". pjmedia's codec manager treats the id as a
   * case-insensitive prefix, so "pcmu" or "PCMU" would set the priority there but gives PJ_EINVAL
   * here.
   */
  static synchronized int setCodecPriority(String codecId, short priority) {
    for (String codec : AUDIO_CODECS) {
      if (codec.equals(codecId)) {
        codecPriorities.put(codecId, priority);
        return 0;
      }
    }
    for (String codec : VIDEO_CODECS) {
      if (codec.equals(codecId)) {
        codecPriorities.put(codecId, priority);
        return 0;
      }
    }
    return PJ_EINVAL;
  }

  static String errorMessage(int status) {
    switch (status) {
      case 0:
        return "Success";
      case PJ_EINVAL:
        return "Invalid argument (PJ_EINVAL)";
      case PJ_ETOOMANY:
        return "Too many objects of the specified type (PJ_ETOOMANY)";
      case PJ_EINVALIDOP:
        return "Invalid operation (PJ_EINVALIDOP)";
      case PJSIP_EINVALIDURI:
        return "Invalid URI (PJSIP_EINVALIDURI)";
      default:
        return "Unknown error " + status;
    }
  }

  // --- state changes; each queues the callback the stack would fire ---

  private static Call confirmed(int callId) {
    Call call = calls.get(callId);
    if (call == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
      return null;
    }
    return call;
  }

  private static void setState(final Call call, int state, final int statusCode, String statusText) {
    call.state = state;
    if (statusCode != 0) {
      call.lastStatus = statusCode;
      call.lastStatusText = statusText;
    }
    fire(new Runnable() {
      @Override
      public void run() {
        Callback cb = callback;
        if (cb != null && exists(call.id)) {
          cb.on_call_state(call.id, new pjsip_event("PJSIP_EVENT_TSX_STATE", statusCode, 0));
        }
      }
    });
  }

  private static void confirm(Call call, int statusCode, String statusText) {
    setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue(), statusCode, statusText);
    setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue(), 0, "");
    call.mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE.swigValue();
    call.confSlot = call.id + 1;
    call.videoDir = call.vidCnt > 0 ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING.swigValue() : 0;
    mediaChanged(call);
  }

  private static void mediaChanged(final Call call) {
    fire(new Runnable() {
      @Override
      public void run() {
        Callback cb = callback;
        if (cb != null && exists(call.id)) {
          cb.on_call_media_state(call.id);
        }
      }
    });
  }

  private static void disconnect(final Call call, int statusCode, String statusText) {
    call.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue();
    call.lastStatus = statusCode;
    endedStatus.put(call.id, statusCode);
    call.lastStatusText = statusText;
    call.mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE.swigValue();
    if (call.confSlot >= 0) {
      String slot = String.valueOf(call.confSlot);
      confLinks.removeIf(link -> link.startsWith(slot + "->") || link.endsWith("->" + slot));
    }
    call.confSlot = -1;
    call.videoDir = 0;
    final int code = statusCode;
    fire(new Runnable() {
      @Override
      public void run() {
        Callback cb = callback;
        if (cb != null && exists(call.id)) {
          cb.on_call_state(call.id, new pjsip_event("PJSIP_EVENT_TSX_STATE", code, 0));
        }
        synchronized (PjsuaStandIn.class) {
          if (calls.get(call.id) == call) {
            calls.remove(call.id);
          }
        }
      }
    });
  }

  static String reason(int code) {
    switch (code) {
      case 100: return "Trying";
      case 180: return "Ringing";
      case 183: return "Session Progress";
      case 200: return "OK";
      case 202: return "Accepted";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 407: return "Proxy Authentication Required";
      case 408: return "Request Timeout";
      case 480: return "Temporarily Unavailable";
      case 486: return "Busy Here";
      case 487: return "Request Terminated";
      case 488: return "Not Acceptable Here";
      case 500: return "Server Internal Error";
      case 503: return "Service Unavailable";
      case 603: return "Decline";
      default: return "Status " + code;
    }
  }
}
