/*
 * Bridges the pjsua native callbacks to the Android voice service. Each stack callback holds the
 * counted event wake lock and refreshes the matching CallData in CallRegistry through
 * findOrUpdateCallSession and updateCallSession. It then posts a message to WorkerHandler, which
 * runs on its own HandlerThread and turns the message into broadcasts, a call screen launch or a
 * SIP stop. Registration changes are read on the service executor into SipAccountConfig and sorted
 * into success, failure or invalid-account messages. attachPjsipHelper must run before the worker,
 * wake locks, audio manager and service exist; until then getService and getAudioManager return
 * null and most side effects are skipped.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bribevik.sipstack.events.RegisterServiceEvent;
import com.bribevik.sipstack.events.SipCallEvent;
import com.bribevik.sipstack.service.VoipAudioManager;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.ServiceEvent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_int;
import org.pjsip.pjsua.SWIGTYPE_p_p_pjmedia_port;
import org.pjsip.pjsua.SWIGTYPE_p_pjmedia_stream;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_evsub;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_status_code;
import org.pjsip.pjsua.pj_ice_strans_op;
import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pj_stun_nat_detect_result;
import org.pjsip.pjsua.pj_stun_resolve_result;
import org.pjsip.pjsua.pjmedia_dir;
import org.pjsip.pjsua.pjmedia_event;
import org.pjsip.pjsua.pjmedia_sdp_session;
import org.pjsip.pjsua.pjmedia_srtp_setting;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_evsub_state;
import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsip_redirect_op;
import org.pjsip.pjsua.pjsip_rx_data;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsip_transaction;
import org.pjsip.pjsua.pjsip_tx_data;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_setting;
import org.pjsip.pjsua.pjsua_med_tp_state_info;
import org.pjsip.pjsua.pjsua_msg_data;
import org.pjsip.pjsua.pjsua_reg_info;
import org.pjsip.pjsua.pjsua_srv_pres;
import org.pjsip.pjsua.zrtp_state_info;

public class PjSipCallback extends Callback {
    //////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    private static final long EVENT_WAKELOCK_TIMEOUT_MS = 15 * 60 * 1000L;
    /**
     * Minimum gap between two call screen launches in launchCallActivity: a launch less than 2000
     * ms after the previous one is dropped.
     */
    private static final long ANNOUNCE_INTERVAL_MS = 2000L;
    /**
     * Three hours (10,800,000 ms) caps the ongoing-call lock, so a call whose disconnect is never
     * reported cannot keep the CPU awake indefinitely.
     */
    private static final long ONGOING_CALL_WAKELOCK_TIMEOUT_MS = 3 * 60 * 60 * 1000L;
    private static final int MSG_REG_FAILED_CODE = 1;
    /**
     * Message codes for WorkerHandler. MSG_ON_CALL_STATE and MSG_ON_MEDIA_STATE carry a CallData
     * in obj, MSG_ON_REG_STATE carries the account id in obj, and MSG_REG_FAILED carries the
     * registration status code in arg1.
     */
    private static final int MSG_ON_CALL_STATE = 2;
    private static final int MSG_ON_MEDIA_STATE = 3;
    private static final int MSG_ON_REG_STATE = 4;
    private static final int MSG_RESERVED = 5;
    private static final int MSG_INVALID_ACCOUNT = 6;
    private static final int MSG_REG_FAILED = 7;
    private static final int MSG_REG_SUCCESS = 8;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // FIELDS
    private final AtomicInteger eventWakeLockCount = new AtomicInteger(0);
    /**
     * elapsedRealtime of the last call screen launch. 0 means none yet, so the first launch passes
     * once the device has been up for more than 2000 ms.
     */
    private long lastLaunchTimeMs = 0L;
    /**
     * Created in the constructor and recreated on demand by updateCallSession if it is null; the
     * parsing itself goes through the static CallInfoParser.parseInto.
     */
    private CallInfoParser callInfoParser;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // INFRA
    PowerManager.WakeLock eventWakeLock;
    PowerManager.WakeLock ongoingCallWakeLock;

    /**
     * Created by attachPjsipHelper and cleared by stop. Each sender checks workerHandler for null
     * and drops its message when there is none.
     */
    HandlerThread workerThread;
    WorkerHandler workerHandler;

    /**
     * Source of the audio manager, the service, the per-call DTMF maps and the player ids that
     * this class reads and cleans up.
     */
    PjStrUtils pjsipHelper;

    /**
     * Registers on the event bus so that onEvent receives ServiceEvents; the isRegistered guard
     * avoids a second registration. It then announces itself with a REGISTER RegisterServiceEvent,
     * which stop mirrors with UNREGISTER.
     */
    PjSipCallback() {
        Logger.logInfo(this, "INIT PjSipCallback");
        callInfoParser = new CallInfoParser();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, false, 0);
        }
        EventBus.getDefault()
                .post(new RegisterServiceEvent(this, RegisterServiceEvent.ServiceMode.REGISTER).from(this));
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Incoming events keep the CPU awake while they are handled; the event wake lock is
    // counted and times out after a while in case a release is missed.
    private void acquireEventWakeLock2() {
        // Only the first holder (count going from 0 to 1) actually acquires the lock; later
        // holders just raise the counter. The isHeld check keeps a lock that is still held from
        // gaining a second reference.
        if (eventWakeLock != null) {
            synchronized (eventWakeLockCount) {
                if (eventWakeLockCount.get() == 0) {
                    if (!eventWakeLock.isHeld()) {
                        Logger.logDebug(this, "Acquiring Event WakeLock");
                        eventWakeLock.acquire(EVENT_WAKELOCK_TIMEOUT_MS);
                    }
                }

                // The increment happens inside the monitor. Three nested callbacks give a count of
                // 3 but only one lock reference.
                Logger.logDebug(this, "acquireEventWakeLock(): Event WakeLock count: %d",
                        eventWakeLockCount.incrementAndGet());
            }
        }
    }

    private void releaseEventWakeLock2() {
        // When the 15-minute timeout has already let the lock lapse, isHeld is false, so this
        // returns without lowering the counter.
        if (eventWakeLock != null && eventWakeLock.isHeld()) {
            synchronized (eventWakeLockCount) {
                Logger.logDebug(this, "releaseEventWakeLock(): Event WakeLock count: %d",
                        eventWakeLockCount.decrementAndGet());
                // The lock is released only on the move to zero, matching the single acquire that
                // acquireEventWakeLock2 makes on the move from zero.
                if (eventWakeLockCount.get() == 0) {
                    Logger.logDebug(this, "Releasing Event WakeLock");
                    eventWakeLock.release();
                }
            }
        }
    }

    private void acquireOngoingCallWakeLock() {
        // Because this lock is not reference counted, the isHeld guard makes repeated calls
        // harmless. A repeated call also does not restart the three-hour timeout.
        if (ongoingCallWakeLock != null) {
            if (!ongoingCallWakeLock.isHeld()) {
                Logger.logDebug(this, "Acquiring Ongoing Call WakeLock");
                ongoingCallWakeLock.acquire(ONGOING_CALL_WAKELOCK_TIMEOUT_MS);
            }
        }
    }

    private void releaseOngoingCallWakeLock() {
        if (ongoingCallWakeLock != null && ongoingCallWakeLock.isHeld()) {
            Logger.logDebug(this, "Releasing Ongoing Call WakeLock");
            ongoingCallWakeLock.release();
        }
    }

    /**
     * Unregisters from the bus first so that no further STOP event enters here. It then quits the
     * worker looper, which discards messages still queued, and drops every wake lock reference.
     */
    public final void stop() {
        Logger.logInfo(this, "STOPPING PjSipCallback");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault()
                .post(new RegisterServiceEvent(this, RegisterServiceEvent.ServiceMode.UNREGISTER).from(this));

        if (workerThread != null)
            workerThread.quit();
        if (eventWakeLock != null) {
            // The event lock is reference counted, so one release is needed for each outstanding
            // reference before isHeld turns false.
            while (eventWakeLock.isHeld()) {
                eventWakeLock.release();
            }
        }
        releaseOngoingCallWakeLock();
        // Nulling the thread and handler lets a later attachPjsipHelper build fresh ones, since a
        // quit looper cannot be reused.
        workerThread = null;
        workerHandler = null;
        // The counter is reset so that the next acquireEventWakeLock2 starts from a fully released
        // lock.
        eventWakeLockCount.set(0);
    }

    public void onEvent(ServiceEvent event) {
        // The first switch only logs actions of the SIP and GENERAL groups. The second acts on
        // STOP and SIP_STOP alone; every other action has no effect here.
        switch (ServiceEvent.Action.groupOf(event.action)) {
            case ServiceEvent.Action.Group.SIP:
            case ServiceEvent.Action.Group.GENERAL:
                Logger.logInfo(this, "Received ServiceEvent:  %s", event.action);
                break;
            default:
                break;
        }
        switch (event.action) {
            case STOP:
            case SIP_STOP: {
                stop();
                break;
            }
        }
    }

    /**
     * Copies the stack's view of one call into callData. When call_get_info fails, the call is
     * taken to be gone and its state is forced to DISCONNECTED. With a null event the status and
     * reason fields are left as they were.
     */
    private void updateCallSession(CallData callData, pjsip_event event) {
        if (callInfoParser == null) {
            callInfoParser = new CallInfoParser();
        }
        int callId = callData.callId;
        // Build call info
        pjsua_call_info pjCallInfo = new pjsua_call_info();
        // Fills pjCallInfo from the native stack. Any result other than PJ_SUCCESS takes the
        // disconnected branch at the end.
        int resProcess = pjsua.call_get_info(callId, pjCallInfo);

        Logger.logDebug(CallInfoParser.class, "Update call %d", callId);
        if (resProcess == pjsua.PJ_SUCCESS) {
            // Parse data from sip stack
            CallInfoParser.parseInto(callData, pjCallInfo);

            pjsua_call_setting callSetting = pjCallInfo.getSetting();
            if (callSetting != null) {
                callData.videoStreamCount = (int) callSetting.getVid_cnt();/* Number of video streams */
                callData.audioStreamCount = (int) callSetting.getAud_cnt();
            }
            if (event != null) {
                Logger.logInfo(CallInfoParser.class, "Call pjsip event returned: %s", event.getType());
                // When the event yields status 0, the call's last status is used instead.
                int statusCode = pjsua.get_event_status_code(event);
                if (statusCode == 0) {
                    // Here can throw an IllegalArgumentException
                    try {
                        // getLast_status maps the native value onto the SWIG enum and throws for a
                        // value that has no constant; statusCode then stays 0 and is stored as 0.
                        statusCode = pjCallInfo.getLast_status().swigValue();
                    } catch (IllegalArgumentException e) {
                        Logger.logError(CallInfoParser.class,
                                "Unknown status code %d, returned for pjsip event: %s", statusCode,
                                event.getType());
                    }
                }
                callData.lastStatusCode = statusCode;
                // The status text is always taken from the call info, even when the status code
                // came from the event.
                callData.lastStatusText = PjStrUtils.toJavaString(pjCallInfo.getLast_status_text());
                int reason_code = pjsua.get_event_reason_code(event);
                // A zero reason code leaves any earlier lastReasonCode value in place. Only a non-zero
                // code overwrites it.
                if (reason_code != 0) {
                    callData.lastReasonCode = reason_code;
                }
                Logger.logInfo(CallInfoParser.class,
                        "Event status code: %d, reason code: %d, status text: %s", statusCode,
                        reason_code, callData.lastStatusText);
            }

            pj_str_t remoteUa = pjsua.call_secure_media_info(callId);
            callData.secureMediaInfo = PjStrUtils.toJavaString(remoteUa);
            // secureMedia is true exactly when the stack returns a non-empty secure media
            // description.
            callData.secureMedia = !TextUtils.isEmpty(callData.secureMediaInfo);

            // ZRTP state
            zrtp_state_info zrtpState = pjsua.jzrtp_getInfoFromCall(callId);
            // Both flags compare against PJ_TRUE, so any other native value reads as false.
            callData.verified = zrtpState.getSas_verified() == pjsuaConstants.PJ_TRUE;
            callData.encrypted = zrtpState.getSecure() == pjsuaConstants.PJ_TRUE;

            // Media info
            int vidStreamIdx = pjsua.call_get_vid_stream_idx(callId);
            // A negative index means the call has no video stream: no direction runs then.
            if (vidStreamIdx >= 0) {
                // All three directions are queried. The checks below run in the order 3, 2, 1, so
                // the both-ways result wins when it is true.
                int localDecodingIsRunning =
                        pjsua.call_vid_stream_is_running(callId, vidStreamIdx, pjmedia_dir.PJMEDIA_DIR_DECODING);
                int localEncodingIsRunning =
                        pjsua.call_vid_stream_is_running(callId, vidStreamIdx, pjmedia_dir.PJMEDIA_DIR_ENCODING);
                int localVideoIsRunning =
                        pjsua.call_vid_stream_is_running(callId, vidStreamIdx,
                                pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING);

                // pjmedia_dir: 3 = both directions, 2 = receive only, 1 = send only, 0 = inactive
                if (localVideoIsRunning == pjsuaConstants.PJ_TRUE) {
                    callData.videoDirection = 3;
                } else if (localDecodingIsRunning == pjsuaConstants.PJ_TRUE) {
                    callData.videoDirection = 2;
                } else if (localEncodingIsRunning == pjsuaConstants.PJ_TRUE) {
                    callData.videoDirection = 1;
                } else {
                    callData.videoDirection = 0;
                }
                // localVideoStarted is true whenever a video stream index exists, even if no
                // direction is running and videoDirection is 0.
                callData.localVideoStarted = true;
            } else {
                callData.videoDirection = 0;
                callData.localVideoStarted = false;
            }
            // remoteVideoOffered is true for any positive remote video stream count.
            callData.remoteVideoOffered = pjCallInfo.getRem_vid_cnt() > 0;
            callData.outgoing = pjCallInfo.getRem_offerer() > 0;

        } else {
            // Deleted from stack => Disconnected
            Logger.logDebug(CallInfoParser.class,
                    "Call info from does not exists in stack anymore - assume it has been disconnected");
            // This forced state is what on_call_state checks for its cleanup, and what
            // findOrUpdateCallSession treats as a finished session to replace.
            callData.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // MAIN CALLBACKS
    @Override
    public void on_incoming_call(int acc_id, int call_id, pjsip_rx_data rdata) {
        // The event lock covers the whole handler; each of the three exits below releases it
        // exactly once.
        acquireEventWakeLock2();

        // Set when another active call exists but the new call is still allowed; it makes the
        // phone vibrate instead of ring.
        boolean hasOngoing = false;
        // Only the first active session with a different id decides: it either rejects the new
        // call or breaks out with hasOngoing set.
        for (CallData callData : CallRegistry.getInstance().sessionsMatching(Collections.singletonList(
                CallRegistry.CallFilter.IS_ACTIVE))) {
            // The incoming call may already be listed among the active sessions, so its own id is
            // skipped.
            if (callData != null && callData.callId != call_id) {
                // Rejects when multiple calls are turned off in settings or the registry reports
                // its active limit reached.
                if (!AppSettings.getInstance().isSupportMultipleCalls() ||
                        CallRegistry.getInstance().isActiveLimitReached()) {
                    Logger.logError(this, "Incoming call rejected because we too many ongoing calls!");
                    // A throwaway CallData, not added to the registry, is built only to go with
                    // the rejection broadcast; when createCallSession returns null, nothing is
                    // broadcast.
                    CallData callInfo = createCallSession(call_id);
                    if (getService() != null && callInfo != null) {
                        getService().sendOrderedBroadcast(
                                new Intent("com.bribevik.sipstack.call_rejected_too_many_ongoing_calls").putExtra(
                                        "com.bribevik.sipstack.call_info",
                                        callInfo), null);
                    }
                    // Answers 486 Busy Here before returning, so the caller gets a final response
                    // and the call never reaches the registry.
                    pjsua.call_hangup(call_id, pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue(), null,
                            null);

                    releaseEventWakeLock2();
                    return;
                } else if (callData.hasMedia()) {
                    // Call already in progress, but with video
                    Logger.logError(this, "Incoming call rejected because we have an ongoing Video Call!");
                    CallData callInfo = createCallSession(call_id);
                    if (getService() != null && callInfo != null) {
                        getService().sendOrderedBroadcast(new Intent("com.bribevik.sipstack.action_call_rejected_ongoing_video").putExtra(
                                "com.bribevik.sipstack.call_info", callInfo), null);
                    }
                    pjsua.call_hangup(call_id, pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue(), null,
                            null);
                    releaseEventWakeLock2();
                    return;
                }
                // Although there's an ongoing call, it has no media => allow the new one
                hasOngoing = true;
                break;
            }
        }

        // The accepted call is put into the registry here; this never returns null.
        CallData callInfo = findOrUpdateCallSession(call_id, null);

        Logger.logDebug(this, "Incoming call << for account  %d", acc_id);
        acquireOngoingCallWakeLock();

        // answerActiveCall answers only sessions with registered set, so this is what lets a
        // headset press pick up this call.
        callInfo.registered = true;

        // Signal ringing to the remote party
        if (pjsipHelper != null) {
            // A 180 Ringing provisional response tells the remote party that the call is being
            // alerted.
            pjsipHelper.answerCall(call_id, pjsip_status_code.PJSIP_SC_RINGING.swigValue());
        }

        if (getAudioManager() != null) {
            // -1 stands for an unknown phone state and never equals CALL_STATE_IDLE, so a missing
            // TelephonyManager leads to vibration.
            int telephonyCallState = -1;
            if (getService() != null) {
                telephonyCallState = getService().telephonyManager != null ?
                        getService().telephonyManager.getCallState() :
                        -1;
                // The ringtone plays only when the phone line is idle and no other call is up. For
                // example, an ongoing cellular call (OFFHOOK) or hasOngoing set gives vibration
                // instead.
                if (telephonyCallState == TelephonyManager.CALL_STATE_IDLE &&
                        !hasOngoing) {
                    getAudioManager().startRingtone();
                } else {
                    getAudioManager().startVibration();
                }
            } else {
                getAudioManager().startVibration();
            }
        }
        releaseEventWakeLock2();
    }

    @Override
    public void on_call_state(int call_id, pjsip_event e) {
        // The event goes to the stack's css_on_call_state first, before the wake lock is taken.
        pjsua.css_on_call_state(call_id, e);
        acquireEventWakeLock2();
        Logger.logDebug(this, "Call state <<");

        try {
            // Refreshes or replaces the registry session before anything reads its state.
            CallData callData = findOrUpdateCallSession(call_id, e);

            // Disconnect cleanup: the audio manager is reset for the next call, taking the
            // Bluetooth and speaker auto-connect defaults from AppSettings and turning the speaker
            // off.
            if (callData.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
                // Call terminated
                if (getAudioManager() != null) {
                    getAudioManager().onCallDisconnected();
                    VoipAudioManager audioManager = getAudioManager();
                    audioManager.autoConnectBluetooth =
                            AppSettings.getInstance().isAutoConnectBluetooth();
                    audioManager.autoConnectSpeaker =
                            AppSettings.getInstance().isAutoConnectSpeaker();
                    audioManager.speakerOn = false;
                }
                // The ongoing-call lock is released on any call's disconnect, even while other
                // calls continue; the next non-disconnected state change of a remaining call
                // acquires it again.
                if (ongoingCallWakeLock != null && ongoingCallWakeLock.isHeld()) {
                    Logger.logDebug(this, "Releasing Ongoing Call WakeLock");
                    ongoingCallWakeLock.release();
                }
                if (pjsipHelper != null) {
                    // Per-call DTMF state is torn down: the analog sender is stopped and the
                    // pending digits and task are cleared. The map keys stay, with null values.
                    if (pjsipHelper.analogDtmfSenders.get(call_id) != null) {
                        pjsipHelper.analogDtmfSenders.get(call_id).stop();
                        pjsipHelper.analogDtmfSenders.put(call_id, null);
                    }
                    if (pjsipHelper.pendingDtmf.get(call_id) != null) {
                        pjsipHelper.pendingDtmf.put(call_id, null);
                    }
                    if (pjsipHelper.pendingDtmfTasks.get(call_id) != null) {
                        pjsipHelper.pendingDtmfTasks.get(call_id).cancel();
                        pjsipHelper.pendingDtmfTasks.put(call_id, null);
                    }
                    // -1 is the default meaning that no player exists for this call; a player that
                    // exists is destroyed and its id removed.
                    int pjsuaPlayerId =
                            pjsipHelper.playerIds.get(call_id, -1);
                    if (-1 != pjsuaPlayerId) {
                        pjsua.player_destroy(pjsuaPlayerId);
                        pjsipHelper.playerIds.delete(call_id);
                    }
                }
            } else {
                acquireOngoingCallWakeLock();
            }

            // The message is sent after the registry update, so the handler reads the refreshed
            // session.
            if (workerHandler != null) {
                workerHandler.sendMessage(workerHandler.obtainMessage(MSG_ON_CALL_STATE, callData));
            }
            Logger.logDebug(this, "Call state >>");
        } catch (Exception e2) {
            // Nothing to do for the moment
        } finally {
            // Any exception in the body is swallowed by the catch above; the finally still
            // releases the event lock.
            releaseEventWakeLock2();
        }
    }

    /**
     * The event lock here covers only the submission: the registration work runs later on the
     * service executor without it, because the release comes right after submit returns.
     */
    @Override
    public void on_reg_state(final int accId) {
        acquireEventWakeLock2();

        if (getService() != null) {
            getService().getExecutor().submit(new VoipService.VoipTask() {
                @Override
                public void execute() {
                    Logger.logDebug(PjSipCallback.class, "New reg state for :  %d", accId);

                    // Update the account registration state from the stack
                    if (pjsipHelper != null) {
                        // Account info is read only after the stack has started. Otherwise
                        // SipAccountConfig keeps its previous values, which the classification
                        // below then uses.
                        if (pjsipHelper.started.get()) {
                            pjsua_acc_info accInfo = new pjsua_acc_info();
                            if (pjsua.acc_get_info(accId, accInfo) == pjsuaConstants.PJ_SUCCESS) {
                                try {
                                    // regStatusCode holds the registration status code. An unknown
                                    // enum value is stored as 500, which later counts as a
                                    // registration failure.
                                    SipAccountConfig.getInstance().regStatusCode = accInfo.getStatus().swigValue();
                                } catch (IllegalArgumentException e) {
                                    SipAccountConfig.getInstance().regStatusCode = 500;
                                }
                                SipAccountConfig.getInstance().regStatusText =
                                        PjStrUtils.toJavaString(accInfo.getStatus_text());
                                SipAccountConfig.getInstance().regExpires = accInfo.getExpires();
                            }
                        }
                    }

                    // MSG_ON_REG_STATE is always queued before the success or failure message, so
                    // the worker handles them in that order.
                    if (workerHandler != null) {
                        workerHandler.sendMessage(workerHandler.obtainMessage(MSG_ON_REG_STATE,
                                accId));
                    }
                    // Send a broadcast message to the application
                    boolean applyChange = true;
                    // statusCode stays 0 when there is no helper, and the registration is then
                    // reported as failed with code 0.
                    int statusCode = 0;
                    if (pjsipHelper != null) {
                        statusCode = SipAccountConfig.getInstance().regStatusCode;
                        // Codes below 100 fail, 200 succeeds, 401 and 403 send INVALID_ACCOUNT and
                        // then fail, and other codes above 200 fail. Codes 100 to 199 keep
                        // applyChange true and count as success. For example, 408 gives REG_FAILED
                        // with arg1 408; 403 gives INVALID_ACCOUNT, then REG_FAILED with 403.
                        if (statusCode < 100) {
                            applyChange = false;
                        } else if (statusCode == 200) {
                            // Registration succeeded
                        }
                        else if (statusCode == 401 || statusCode == 403) {
                            // Credential error
                            applyChange = false;
                            if (workerHandler != null) {
                                workerHandler.sendMessage(workerHandler.obtainMessage(
                                        MSG_INVALID_ACCOUNT));
                            }
                        } else if (statusCode > 200) {
                            // Registration errors
                            applyChange = false;
                        }
                    } else {
                        applyChange = false;
                    }
                    if (!applyChange) {
                        if (workerHandler != null) {
                            workerHandler.sendMessage(workerHandler.obtainMessage(
                                    MSG_REG_FAILED, statusCode, 0));
                        }
                    } else {
                        if (workerHandler != null) {
                            workerHandler.sendMessage(workerHandler.obtainMessage(
                                    MSG_REG_SUCCESS));
                        }
                    }
                }
            });
        }

        releaseEventWakeLock2();
    }

    @Override
    public void on_call_media_state(int call_id) {
        // The stack's css_on_call_media_state runs first, before the wake lock is taken.
        pjsua.css_on_call_media_state(call_id);

        acquireEventWakeLock2();
        // If incoming, stop ringing
        if (getAudioManager() != null) {
            // The ringtone stops on every media state change. Any audio routing left pending is
            // applied now that media exists.
            getAudioManager().stopRingtone();
            VoipAudioManager audioManager = getAudioManager();
            if (audioManager.routingPending) {
                audioManager.applyPendingRouting();
            }
        }

        // The refreshed session is sent to the worker, which copies only its mediaState onto the
        // registry's current session.
        CallData callInfo = findOrUpdateCallSession(call_id, null);

        // Connect ports appropriately
        if (pjsipHelper != null) {
            // Reconnects the conference ports for this call after its media changed.
            pjsipHelper.updateConferenceConnections(call_id);
        }

        if (workerHandler != null) {
            workerHandler.sendMessage(workerHandler.obtainMessage(MSG_ON_MEDIA_STATE, callInfo));
        }
        releaseEventWakeLock2();
    }

    @Override
    public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {
        acquireEventWakeLock2();
        // The MWI info is sent in 'body'. If there are new messages, the string looks like
        // "Messages-Waiting: yes".
        // Voice-Message: n/x = n new messages and x old messages
        String mwi_info = PjStrUtils.toJavaString(body);
        Logger.logDebug(this, "We have a message ::  %d | %s | %s", acc_id, PjStrUtils.toJavaString(mime_type),
                PjStrUtils.toJavaString(body));
        final String mwiInfoReg = "Messages-Waiting";
        // Splits the body on LF or CRLF so that each header line is matched on its own.
        String[] lines = mwi_info.split("\\r?\\n");
        // An optional single space or tab is allowed on each side of the colon, and the match
        // ignores case. "messages-waiting:yes" matches with group "yes".
        Pattern new_mwi = Pattern.compile(".*" + mwiInfoReg + "[ \t]?:[ \t]?(yes|no).*",
                Pattern.CASE_INSENSITIVE);
        Pattern acc_mwi = Pattern.compile(".*Message-Account" + "[ \t]?:[ \t]?(.*)",
                Pattern.CASE_INSENSITIVE);
        // "Voice-Message: 2/8 (0/0)" yields group "2", so nbr is 2. "Voice-Message: /3" yields an
        // empty group; parseInt then throws and nbr keeps its earlier value.
        Pattern nbr_mwi = Pattern.compile(".*Voice-Message[ \t]?:[ \t]?([0-9]*)/[0-9]*.*",
                Pattern.CASE_INSENSITIVE);
        boolean hasMessages = false;
        int nbr = 0;
        for (String line : lines) {
            Matcher first_pattern_matcher = new_mwi.matcher(line);
            if (first_pattern_matcher.matches()) {
                Logger.logVerbose(this, "Matches :  %s",
                        first_pattern_matcher.group(1));
                if ("yes".equalsIgnoreCase(first_pattern_matcher.group(1))) {
                    Logger.logVerbose(this, "Hey there is messages !!!");
                    hasMessages = true;
                }
                // A line that matched the waiting flag is not tested against the other two
                // patterns.
                continue;
            }
            Matcher sec_pattern_matcher = acc_mwi.matcher(line);
            if (sec_pattern_matcher.matches()) {
                Logger.logVerbose(this, "VM acc :  %s",
                        sec_pattern_matcher.group(1));
                continue;
            }
            Matcher third_pattern_matcher = nbr_mwi.matcher(line);
            if (third_pattern_matcher.matches()) {
                try {
                    // When several Voice-Message lines match, the last parsable one sets nbr.
                    nbr = Integer.parseInt(third_pattern_matcher.group(1));
                } catch (NumberFormatException e) {
                    Logger.logVerbose(this, "Not well formated number  %s",
                            third_pattern_matcher.group(1));
                }
                Logger.logVerbose(this, "Nbr :  %d", nbr);
            }
        }

        // Both a "yes" flag and a positive count are needed. "Messages-Waiting: yes" with
        // "Voice-Message: 0/4" logs nothing more, and in any case this branch only logs.
        if (hasMessages && nbr > 0) {
            Logger.logDebug(this, "%d -> Has found account %s >> %s", acc_id,
                    SipAccountConfig.getInstance().getServerAddress(),
                    SipAccountConfig.getInstance().displayName);
            Logger.logDebug(this, "We can show the voice messages notification");
        }
        releaseEventWakeLock2();
    }

    @Override
    public pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target) {
        Logger.logWarn(this, "Ask for redirection, not yet implemented, for now allow all %s",
                PjStrUtils.toJavaString(target));
        // Every redirect target is accepted; the target is only logged.
        return pjsip_redirect_op.PJSIP_REDIRECT_ACCEPT;
    }

    @Override
    public void on_nat_detect(pj_stun_nat_detect_result res) {
        // NAT detection results are only logged.
        Logger.logDebug(this, "NAT TYPE DETECTED !!! %s - %d", res.getNat_type_name(),
                res.getStatus());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // TIMER CALLBACKS
    @Override
    public int timer_schedule(int timer_id, int msec_delay, int userData) {
        // timer_id is not passed on: the timer is identified to TimerWrapper by userData alone,
        // both here and in timer_cancel, and the result goes back to the stack.
        return TimerWrapper.schedule(msec_delay, userData);
    }

    @Override
    public int timer_cancel(int timer_id, int userData) {
        return TimerWrapper.cancel(userData);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // TOOLS
    private CallData createCallSession(int callId) {
        // Builds a CallData that is not put in the registry and fills it from the stack. Any
        // exception yields null, which both callers in on_incoming_call check for.
        try {
            CallData callInfo = new CallData();
            callInfo.callId = callId;
            updateCallSession(callInfo, null);
            return callInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null. It reuses the registry session or creates one, refreshes it from the
     * stack, then re-adds it under its current group id and userName. A disconnected session
     * ended its call for good: the stack hands that call id to a later call, which gets a new
     * session and no group, so that the placeholder of its own call screen claims it.
     */
    final CallData findOrUpdateCallSession(Integer callId, pjsip_event e) {
        CallData callData;
        Logger.logDebug(this, "Updating call session from the stack");
        callData = CallRegistry.getInstance().getSession(callId);
        // A disconnected session is never reused: its entry is removed before the replacement is
        // created, so the old object and registry entry do not linger.
        if (callData == null || callData.isDisconnected()) {
            // Create a new call session
            CallRegistry.getInstance().removeEntry(callId);
            callData = new CallData();
            callData.callId = callId;
        }

        updateCallSession(callData, e);
        // addEntry runs on every refresh, even for an existing session, so the registry's stored
        // address follows the sipAddress that updateCallSession just parsed.
        CallRegistry.getInstance().addEntry(callId, callData,
                CallRegistry.getInstance().getGroupId(callId), callData.sipAddress);
        Logger.logDebug(this, "Finished updating call session from the stack");
        return callData;
    }

    /**
     * Runs on workerThread's looper, so messages are handled one at a time in the order they were
     * sent, each under the event wake lock.
     */
    final class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
            Logger.logDebug(this, "Create async worker !!!");
        }

        @Override
        public final void handleMessage(Message message) {
            acquireEventWakeLock2();
            switch (message.what) {
                case MSG_ON_CALL_STATE: {

                    // The stack detected that a call has changed
                    // will post a broadcast to warn about that as well
                    CallData callInfo = (CallData) message.obj;

                    // The cases use the pjsip_inv_state values, the same numbers that
                    // updateCallSession stores in state.
                    switch (callInfo.state) {
                        // Calling, incoming
                        case 1:
                        case 2:
                            // launchCallActivity itself skips duplicates and throttles launches,
                            // so calling it on each of these states is harmless.
                            launchCallActivity(callInfo);
                            break;
                        // Early, connecting, confirmed
                        case 3:
                        case 4:
                        case 5:
                            launchCallActivity(callInfo);

                            if (getAudioManager() != null) {
                                if (callInfo.state == 5) {
                                    // The ringtone stops once the call is confirmed (state 5);
                                    // early and connecting states leave it playing.
                                    getAudioManager().stopRingtone();
                                }
                            }
                            final int callId = callInfo.callId;
                            // Once confirmed, send the pending DTMF
                            if (callInfo.state == 5 &&
                                    getService() != null) {
                                // Pending DTMF digits go out from the service executor, not from
                                // this handler thread.
                                getService().getExecutor().submit(new VoipService.VoipTask() {
                                    @Override
                                    public void execute() {
                                        pjsipHelper.sendPendingDtmf(callId);
                                    }
                                });
                            }

                            // startedAt is set only the first time the call reaches confirmed (0 =
                            // unset). A later re-confirm does not reset the call duration.
                            if (callInfo.state == 5 &&
                                    callInfo.startedAt == 0) {
                                callInfo.startedAt = System.currentTimeMillis();
                                // startedAt is wall-clock time. baseTime uses elapsedRealtime,
                                // which does not change when the wall clock is adjusted.
                                callInfo.baseTime = SystemClock.elapsedRealtime();
                            }
                            break;
                        // Disconnected
                        case 6:
                            // The ringtone is stopped and the audio mode restored only when no
                            // session is still ringing, so the end of one call does not silence
                            // another incoming one.
                            if (getAudioManager() != null &&
                                    CallRegistry.getInstance().countMatching(
                                            Collections.singletonList(CallRegistry.CallFilter.IS_RINGING)) == 0) {
                                getAudioManager().stopRingtone();
                                getAudioManager().restoreAudioMode();
                            }

                            Logger.logDebug(this, "Finish call2");
                            // SIP is stopped only when no active call remains and either the
                            // network is down or the user has quit the app.
                            if (CallRegistry.getInstance().countActive() == 0 &&
                                    getService() != null &&
                                    (!DeviceUtils.isNetworkConnected(getService()) || AppSettings.getInstance().isHasBeenQuit())) {
                                try {
                                    getService().stopSip();
                                } catch (RemoteException e) {
                                    Logger.logWarnDetailed(this, e, "Can't stop SIP service");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state, including ones the switch does not handle, ends with a
                    // CALL_CHANGED broadcast.
                    broadcastCallState(callInfo);
                    break;
                }
                case MSG_ON_MEDIA_STATE: {
                    CallData callData = (CallData) message.obj;

                    // The registry's current session is looked up by id; after a call id is reused
                    // it can be a newer object than the one in the message. Only mediaState is
                    // copied over, and nothing is broadcast if the id is gone.
                    CallData savedData =
                            CallRegistry.getInstance().getSession(callData.callId);
                    if (savedData != null) {
                        savedData.mediaState = callData.mediaState;
                        broadcastCallState(savedData);
                    }

                    break;
                }
                case MSG_ON_REG_STATE: {
                    Logger.logDebug(this, "In reg state");

                    Intent intent = new Intent("com.bribevik.sipstack.service.REGISTRATION_CHANGED");
                    // The success extra depends only on autoRegister, not on the status just read:
                    // it is false when autoRegister is set and true otherwise.
                    if (SipAccountConfig.getInstance().autoRegister) {
                        intent.putExtra("com.bribevik.sipstack.extra_registration_success", false);
                    } else {
                        intent.putExtra("com.bribevik.sipstack.extra_registration_success", true);
                    }

                    if (getService() != null) {
                        getService().sendBroadcast(intent);
                    }
                    break;
                }
                case MSG_INVALID_ACCOUNT: {
                    Intent intent = new Intent("com.bribevik.sipstack.service" +
                            ".INVALID_ACCOUNT");
                    if (getService() != null) {
                        getService().sendBroadcast(intent);
                    }
                    break;
                }
                case MSG_REG_FAILED: {
                    // arg1 is the status code from on_reg_state, which is 0 when no helper was
                    // attached.
                    int registrationStatus = message.arg1;

                    Intent intent = new Intent("com.bribevik.sipstack.service.REGISTRATION_FAILED");
                    intent.putExtra("extra_sip_registration_status_code",
                            registrationStatus);
                    if (getService() != null) {
                        getService().sendBroadcast(intent);
                    }
                    break;
                }
                case MSG_REG_SUCCESS: {

                    Intent intent = new Intent("com.bribevik.sipstack." +
                            "service" + ".REGISTRATION_SUCCESS");
                    if (getService() != null) {
                        getService().sendBroadcast(intent);
                    }
                    break;
                }
            }
            releaseEventWakeLock2();
        }

    }

    private void broadcastCallState(CallData callData) {
        // Sends CALL_CHANGED with the session in the call_info extra. A null session is only
        // logged, and nothing is sent without a service.
        if (callData != null) {
            Intent i = new Intent("com.bribevik.sipstack.service.CALL_CHANGED");
            i.putExtra("com.bribevik.sipstack.call_info", callData);
            if (getService() != null) {
                getService().sendBroadcast(i);
            }
        } else {
            Logger.logError(this, "Tried calling onBroadcastCallState with SipCallSession = NULL!");
        }
    }

    /**
     * Synchronized on this instance, so concurrent launches read and write lastLaunchTimeMs one at
     * a time. A null callData skips the duplicate check and goes straight to the throttle.
     */
    private synchronized void launchCallActivity(CallData callData) {
        if (callData != null) {
            CallRegistry callRegistry = CallRegistry.getInstance();
            String normalizedNumber = callData.sipAddress;
            boolean activityAlreadyStarted = false;

            // The launch is skipped when a registry entry for the same sipAddress has a group
            // (groupId other than -1) and an in-progress session. An empty address skips this
            // check.
            if (ValueChecks.hasText(normalizedNumber)) {
                List<CallRegistry.CallEntry> existingCallEntries =
                        callRegistry.findEntries(-9999,
                                normalizedNumber);

                // CallEntries with this phone number
                for (CallRegistry.CallEntry existingCallEntry : existingCallEntries) {
                    if (existingCallEntry.groupId != -1 && existingCallEntry.session != null &&
                            existingCallEntry.session.isInProgress()) {
                        activityAlreadyStarted = true;
                        break;
                    }
                }
            }

            if (activityAlreadyStarted) {
                Logger.logInfo(this, "Call Activity has already started, no need to start a new one!");
                return;
            }
        }

        long now = SystemClock.elapsedRealtime();
        // Throttle example: with the last launch at 10,000 ms, a call at 11,500 gives 12,000 <
        // 11,500, which is false, so it is ignored; a call at 12,001 launches.
        if ((lastLaunchTimeMs + (ANNOUNCE_INTERVAL_MS)) < now) {
            Intent intent = new Intent(IntentActions.CALL_ACTIVITY_ACTION);
            intent.putExtra("com.bribevik.sipstack.call_info", callData);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.logDebug(this, "Announce call activity");
            if (getService() != null) {
                getService().startActivity(intent);
            }
            // The timestamp is updated even when there is no service and nothing was started, so
            // the next 2000 ms are still blocked.
            lastLaunchTimeMs = now;
        } else {
            Logger.logDebug(this, "Ignore extra launch handler");
        }
    }

    /**
     * Acts on the first active session that is in states 1 to 5 and returns true once work is
     * queued, even if there is no service to queue it on.
     */
    public final boolean answerActiveCall() {
        List<CallData> ci = CallRegistry.getInstance().sessionsMatching(Collections.singletonList(
                CallRegistry.CallFilter.IS_ACTIVE));
        if (ValueChecks.hasListItems(ci)) {
            for (final CallData callData : ci) {
                if (callData != null) {
                    int callState = callData.state;
                    // Incoming (2) or early (3) call: answer it
                    if (callData.registered && (callState == 2 ||
                            callState == 3)) {
                        if (getService() != null) {
                            getService().getExecutor().submit(new VoipService.VoipTask() {
                                @Override
                                public void execute() {
                                    pjsipHelper.answerCall(callData.callId,
                                            pjsip_status_code.PJSIP_SC_OK.swigValue());
                                }
                            });
                        }
                        return true;
                    } else if (callState == 2 ||
                            callState == 3 ||
                            callState == 1 ||
                            callState == 5 ||
                            callState == 4) {
                        if (getService() != null) {
                            getService().getExecutor().submit(new VoipService.VoipTask() {
                                @Override
                                public void execute() {

                                    // Headset button action: 0 = hang up, 2 = hold, 1 = toggle speaker
                                    int action = AppSettings.getInstance().getHeadsetAction();
                                    // Any other action value does nothing. Action 1 also needs an
                                    // audio manager; it flips the speaker from its current
                                    // speakerOn value.
                                    if (action == 0) {
                                        pjsipHelper.hangupCall(callData.callId, 0);
                                    } else if (action == 2) {
                                        pjsipHelper.holdCall(callData.callId);
                                    } else if (getAudioManager() != null && action == 1) {
                                        getAudioManager().setSpeakerOn(!getAudioManager().speakerOn);
                                    }
                                }
                            });
                        }
                        return true;
                    }
                }
            }
        }
        // Reached when no active session exists or none is in states 1 to 5, for example when only
        // disconnected sessions remain.
        return false;
    }


    private void setCallFlags(int callId, boolean accepted, boolean connected) {
        // Requires the session to already be in the registry. The flags are written onto the
        // registry's own object and re-added under the same group and address before the
        // broadcast.
        CallData callInfo = CallRegistry.getInstance().getSession(callId);
        callInfo.accepted = accepted;
        callInfo.connected = connected;
        CallRegistry.getInstance().addEntry(callId, callInfo,
                CallRegistry.getInstance().getGroupId(callId), callInfo.sipAddress);
        broadcastCallState(callInfo);
    }

    private void notifyCallUpdated(int callId) {
        // Refreshes the session from the stack and sends it through the media-state path, which
        // copies only mediaState into the registry session and broadcasts it.
        CallData callInfo = findOrUpdateCallSession(callId, null);
        if (workerHandler != null) {
            workerHandler.sendMessage(workerHandler.obtainMessage(MSG_ON_MEDIA_STATE, callInfo));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // SETUP
    private void attachPjsipHelper(PjStrUtils pjsipHelper) {
        // Every part below is created only when missing, so calling this again keeps an existing
        // thread, handler and locks while swapping in the new helper.
        this.pjsipHelper = pjsipHelper;
        // Worker thread and handler for asynchronous event processing
        if (workerThread == null) {
            // The thread must be started before getLooper, which waits for a started thread's
            // looper to be ready.
            workerThread = new HandlerThread(PjSipCallback.class.getSimpleName() + "Worker");
            workerThread.start();
        }

        if (workerHandler == null) {
            workerHandler = new WorkerHandler(workerThread.getLooper());
        }

        // The wake locks need the service's PowerManager. Without a service they stay null, and a
        // later call can still create them thanks to the null guards.
        if (eventWakeLock == null) {
            if (getService() != null) {
                PowerManager powerManager =
                        (PowerManager) getService().getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    eventWakeLock =
                            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    AppSettings.getInstance().packageName + ".inEventLock");

                    // Reference counted, so every acquire needs its own release. This matches the
                    // counter kept in acquireEventWakeLock2 and the release loop in stop.
                    eventWakeLock.setReferenceCounted(true);
                }
            }
        }

        if (ongoingCallWakeLock == null) {
            if (getService() != null) {
                PowerManager powerManager =
                        (PowerManager) getService().getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    ongoingCallWakeLock =
                            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    AppSettings.getInstance().packageName + ".ongoingCallLock");

                    // Not reference counted: a single release clears it however many times it was
                    // acquired, which the isHeld guards rely on.
                    ongoingCallWakeLock.setReferenceCounted(false);
                }
            }
        }
    }


    /**
     * This and the following overrides up to the transfer section pass their events to the base
     * Callback unchanged.
     */
    @Override
    public void on_call_tsx_state(int call_id, pjsip_transaction tsx, pjsip_event e) {
        super.on_call_tsx_state(call_id, tsx, e);
    }

    @Override
    public void on_call_sdp_created(int call_id, pjmedia_sdp_session local_sdp,
                                    pj_pool_t pool, pjmedia_sdp_session remote_sdp) {
        super.on_call_sdp_created(call_id, local_sdp, pool, remote_sdp);
    }

    @Override
    public void on_stream_created(int call_id, SWIGTYPE_p_pjmedia_stream strm, long stream_idx,
                                  SWIGTYPE_p_p_pjmedia_port p_port) {
        super.on_stream_created(call_id, strm, stream_idx, p_port);
    }

    @Override
    public void on_stream_destroyed(int call_id, SWIGTYPE_p_pjmedia_stream strm, long stream_idx) {
        super.on_stream_destroyed(call_id, strm, stream_idx);
    }

    @Override
    public void on_dtmf_digit(int call_id, int digit) {
        super.on_dtmf_digit(call_id, digit);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // TRANSFER
    @Override
    public void on_call_transfer_request(int call_id, pj_str_t dst,
                                         SWIGTYPE_p_pjsip_status_code code) {
        // dst is read as text of the form "Destination: A Referred-By: B User-Agent: C", which
        // gives destination "A" and referredBy "B". A missing "User-Agent:" makes substring throw,
        // and a missing "Referred-By:" makes elements[1] throw; both are caught below.
        try {
            if (getService() != null) {
                String destination = PjStrUtils.toJavaString(dst);
                int headerEnd = destination.indexOf("User-Agent:");
                String header = destination.substring(0, headerEnd);
                String[] elements = header.split("Referred-By:");

                destination = elements[0].replace("Destination:", "").trim();
                String referredBy = elements[1].trim();
                CallerId receiverId = SipAddressParser.parse(destination);
                int groupId = CallRegistry.getInstance().getGroupId(call_id);
                Logger.logInfo(this,
                        "Call transfer from call_id %d and referrer %s to destination %s", call_id,
                        referredBy, destination);
                Logger.logInfo(this, "Parsed SIP username %s, groupId: %d", receiverId.userName,
                        groupId);

                // A provisional registry entry is added and the transfer announced only when the
                // call has a group id of zero or more and the parsed destination has a user name.
                if (groupId >= 0 && ValueChecks.hasText(receiverId.userName)) {
                    CallRegistry.getInstance().addProvisional(groupId, receiverId.userName);
                    getService().sendBroadcast(
                            new Intent("com.bribevik.sipstack.call_transfer_started").putExtra(
                                    "com.bribevik.sipstack.call_transfer_started_call_id", call_id));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The base handler runs in every case, including after a parse exception.
        super.on_call_transfer_request(call_id, dst, code);
    }

    @Override
    public void on_call_transfer_request2(int call_id, pj_str_t dst,
                                          SWIGTYPE_p_pjsip_status_code code, pjsua_call_setting opt) {
        super.on_call_transfer_request2(call_id, dst, code, opt);
    }

    @Override
    public void on_call_transfer_status(int call_id, int status_code, pj_str_t status_text,
                                        int final_,
                                        SWIGTYPE_p_int p_cont) {
        String statusText = PjStrUtils.toJavaString(status_text);
        // The transfer result broadcast goes out only for a 100 status whose text equals
        // "Accepted" under ValueChecks.textEquals; other statuses only reach the base handler.
        if (status_code == 100 && ValueChecks.textEquals(statusText,
                "Accepted") && getService() != null) {
            getService().sendBroadcast(new Intent("com.bribevik.sipstack.call_transfer_result"));
        }
        super.on_call_transfer_status(call_id, status_code, status_text, final_, p_cont);
    }

    @Override
    public void on_call_replace_request(int call_id, pjsip_rx_data rdata, SWIGTYPE_p_int st_code,
                                        pj_str_t st_text) {
        super.on_call_replace_request(call_id, rdata, st_code, st_text);
    }

    @Override
    public void on_call_replace_request2(int call_id, pjsip_rx_data rdata, SWIGTYPE_p_int st_code,
                                         pj_str_t st_text, pjsua_call_setting opt) {
        super.on_call_replace_request2(call_id, rdata, st_code, st_text, opt);
    }

    @Override
    public void on_call_replaced(int old_call_id, int new_call_id) {
        super.on_call_replaced(old_call_id, new_call_id);
    }

    @Override
    public void on_call_rx_offer(int call_id, pjmedia_sdp_session offer,
                                 SWIGTYPE_p_pjsip_status_code code,
                                 pjsua_call_setting opt) {

        // With video on and an offer that has no video stream, vid_cnt becomes 1 if the
        // "vid_offer_on_reinvite" setting is true and 0 otherwise. VIDEO_STREAM_ADDED is posted in
        // both cases before the base handler runs.
        if (AppSettings.getInstance().isUseVideo() && opt != null) {
            if (opt.getVid_cnt() < 1) {
                opt.setVid_cnt(
                        !AppSettings.getInstance().getBoolean("vid_offer_on_reinvite").booleanValue() ? 0L :
                                1L);
                EventBus.getDefault().post(new SipCallEvent(
                        SipCallEvent.CallEventType.VIDEO_STREAM_ADDED).from(this));
            }
        }
        super.on_call_rx_offer(call_id, offer, code, opt);
    }

    @Override
    public void on_call_tx_offer(int call_id, pjsua_call_setting opt) {
        super.on_call_tx_offer(call_id, opt);
    }

    @Override
    public void on_reg_started(int acc_id, int renew) {
        super.on_reg_started(acc_id, renew);
    }

    @Override
    public void on_reg_started2(int acc_id, pjsua_reg_info info) {
        super.on_reg_started2(acc_id, info);
    }

    @Override
    public void on_reg_state2(int acc_id, pjsua_reg_info info) {
        super.on_reg_state2(acc_id, info);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // SUBSCRIPTION

    @Override
    public void on_incoming_subscribe(int acc_id, pjsua_srv_pres srv_pres, int buddy_id,
                                      pj_str_t from,
                                      pjsip_rx_data rdata, SWIGTYPE_p_pjsip_status_code code,
                                      pj_str_t reason,
                                      pjsua_msg_data msg_data_) {
        super.on_incoming_subscribe(acc_id, srv_pres, buddy_id, from, rdata, code, reason,
                msg_data_);
    }

    @Override
    public void on_srv_subscribe_state(int acc_id, pjsua_srv_pres srv_pres, pj_str_t from,
                                       pjsip_evsub_state state, pjsip_event event) {
        super.on_srv_subscribe_state(acc_id, srv_pres, from, state, event);
    }

    @Override
    public void on_buddy_evsub_state(int buddy_id, SWIGTYPE_p_pjsip_evsub sub,
                                     pjsip_event event) {
        super.on_buddy_evsub_state(buddy_id, sub, event);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // BUDDY / PRESENCE
    @Override
    public void on_buddy_state(int buddy_id) {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // IM

    @Override
    public void on_pager(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact,
                         pj_str_t mime_type, pj_str_t body) {
    }

    @Override
    public void on_pager2(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact,
                          pj_str_t mime_type, pj_str_t body, pjsip_rx_data rdata) {
        super.on_pager2(call_id, from, to, contact, mime_type, body, rdata);
    }

    @Override
    public void on_pager_status(int call_id, pj_str_t to, pj_str_t body, pjsip_status_code status,
                                pj_str_t reason) {
    }

    @Override
    public void on_pager_status2(int call_id, pj_str_t to, pj_str_t body, pjsip_status_code status,
                                 pj_str_t reason, pjsip_tx_data tdata,
                                 pjsip_rx_data rdata) {
        super.on_pager_status2(call_id, to, body, status, reason, tdata, rdata);
    }

    @Override
    public void on_typing(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact,
                          int is_typing) {
        super.on_typing(call_id, from, to, contact, is_typing);
    }

    @Override
    public void on_typing2(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact,
                           int is_typing,
                           pjsip_rx_data rdata, int acc_id) {
        super.on_typing2(call_id, from, to, contact, is_typing, rdata, acc_id);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // UNUSED FOR THE MOMENT
    @Override
    public void on_mwi_state(int acc_id, SWIGTYPE_p_pjsip_evsub evsub) {
        // The MWI subscription state goes to the base Callback; message counts are handled from
        // the body in on_mwi_info.
        super.on_mwi_state(acc_id, evsub);
    }

    @Override
    public void on_ice_transport_error(int index, pj_ice_strans_op op, int status) {
        super.on_ice_transport_error(index, op, status);
    }

    @Override
    public void on_call_media_event(int call_id, long med_idx, pjmedia_event event) {
        super.on_call_media_event(call_id, med_idx, event);
    }

    @Override
    public void on_call_media_transport_state(int call_id, pjsua_med_tp_state_info info) {
        super.on_call_media_transport_state(call_id, info);
    }

    @Override
    public void on_stun_resolution_complete(pj_stun_resolve_result info) {
        super.on_stun_resolution_complete(info);
    }

    @Override
    public void on_create_media_transport_srtp(int call_id, long media_idx, pjmedia_srtp_setting opt) {
        super.on_create_media_transport_srtp(call_id, media_idx, opt);
    }

    /**
     * Returns null until attachPjsipHelper has supplied a helper with an audio manager, which is
     * why every caller checks for null first.
     */
    private VoipAudioManager getAudioManager() {
        if (pjsipHelper != null && pjsipHelper.audioManager != null) {
            return pjsipHelper.audioManager;
        }
        return null;
    }

    /**
     * Returns null until a helper with a service is attached. Broadcasts, executor tasks and
     * activity launches are skipped while it is null.
     */
    final VoipService getService() {
        if (pjsipHelper != null && pjsipHelper.service != null) {
            return pjsipHelper.service;
        }
        return null;
    }
}
