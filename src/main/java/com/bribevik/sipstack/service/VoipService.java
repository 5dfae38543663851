/*
 * Hosts a pjsua-based SIP stack, kept in the static sipStack field, inside an Android service, and
 * runs nearly all stack work on one background HandlerThread. Public methods wrap their work in
 * VoipTask runnables and hand them to VoipExecutor. The BlockingTask variants then park the caller
 * on a semaphore until the handler thread has produced a result. onStartCommand and EventBus
 * events drive the lifecycle: StartTask loads and starts the stack, registers the account, starts
 * the registration-broadcast and phone-state listeners and takes the wake and Wi-Fi locks, while
 * DestroyTask, RestartTask and FinalizeDestroyTask undo this through shutdownSipStack. State is
 * shared through static fields and singletons such as AppSettings and CallRegistry, so correctness
 * depends on the FIFO order in which tasks run on that single thread.
 */
package com.bribevik.sipstack.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import com.bribevik.sipstack.events.CameraEvent;
import com.bribevik.sipstack.events.RegisterServiceEvent;
import com.bribevik.sipstack.events.SipEvent;
import com.bribevik.utils.events.RegistrationEvent;
import com.bribevik.utils.events.ServiceEvent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_dir;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_call_flag;
import org.pjsip.pjsua.pjsua_call_setting;
import org.pjsip.pjsua.pjsua_call_vid_strm_op;
import org.pjsip.pjsua.pjsua_msg_data;
import org.pjsip.pjsua.pjsua_vid_req_keyframe_method;

import unnamed.AppSettings;
import unnamed.AsyncTaskExecutor;
import unnamed.CallData;
import unnamed.CallRegistry;
import unnamed.CallTarget;
import unnamed.CameraCapabilities;
import unnamed.DeviceUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PjSipCallback;
import unnamed.PjStrUtils;
import unnamed.SipCallAudio;
import unnamed.SipAccountConfig;
import unnamed.ValueChecks;
import unnamed.VideoEncoderSettings;
import unnamed.WakeLockHelper;

public class VoipService extends Service {
    /**
     * Static so that every VoipExecutor built by getExecutor posts to the same looper; it is
     * created lazily by getExecutorLooper, and FinalizeDestroyTask nulls it so that the next
     * executor starts a fresh thread.
     */
    private static HandlerThread handlerThread;
    /**
     * Set by initSipStack and cleared by shutdownSipStack and FinalizeDestroyTask; because a
     * queued task can run after a shutdown, most tasks re-check it for null before touching the
     * stack.
     */
    public static PjStrUtils sipStack;
    /**
     * Returned from onBind; in-process clients use it to reach this exact instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Makes acquireWakeLocks and releaseWakeLocks act only on a false-to-true or true-to-false
     * transition, so repeated calls of either one do nothing.
     */
    private final AtomicBoolean wakeLockHeld = new AtomicBoolean(false);
    /**
     * Read by the phone-state listener registration and by getCallState; set once in onCreate.
     */
    public TelephonyManager telephonyManager;
    /**
     * Built lazily by getExecutor and cleared by FinalizeDestroyTask; always go through
     * getExecutor rather than this field so that a stale executor is replaced.
     */
    private VoipExecutor executor;
    /**
     * Holds the camera capabilities singleton only after a video-enabled start;
     * FinalizeDestroyTask resets it and sets it back to null.
     */
    private CameraCapabilities cameraCapabilities;
    /**
     * Non-null exactly while a call-state listener is registered with telephonyManager.
     */
    private PhoneStateMonitor phoneListener;
    /**
     * Created on first need in acquireWakeLocks and then reused across acquire and release cycles.
     */
    private PowerManager.WakeLock partialWakeLock;
    /**
     * Per-task wake lock bookkeeping used by VoipExecutor.submit and runAndCleanup; it must exist
     * before the first submit, which is why onCreate builds it.
     */
    private WakeLockHelper wakeLockHelper;
    /**
     * Created once in acquireWakeLocks, so its mode reflects the settings at the time it was
     * created.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Builds a snapshot of the audio routing for the UI, reading the live stack audio manager
     * directly on the caller's thread; when no stack or audio manager exists it returns a
     * default-constructed SipCallAudio.
     */
    public static SipCallAudio getCallAudio() throws RemoteException {
        if (sipStack == null || sipStack.audioManager == null) {
            return new SipCallAudio();
        }
        VoipAudioManager audio = sipStack.audioManager;
        SipCallAudio state = new SipCallAudio();
        state.microphoneMuted = audio.microphoneMuted;
        state.speakerphoneAvailable = true;
        // Prefers the real system AudioManager state and falls back to the cached speakerphoneOn
        // flag that setSpeakerOn stores when no system manager is attached.
        state.speakerphoneOn = audio.systemAudioManager != null ? audio.systemAudioManager.isSpeakerphoneOn() : audio.speakerphoneOn;
        state.earpieceAvailable = !state.bluetoothAvailable;
        // Without a Bluetooth wrapper, both Bluetooth flags are forced to false, whatever the
        // defaults of SipCallAudio are.
        if (audio.bluetoothWrapper != null) {
            state.bluetoothAvailable = audio.bluetoothWrapper.available;
            state.bluetoothOn = audio.bluetoothWrapper.isBluetoothOn();
        } else {
            state.bluetoothAvailable = false;
            state.bluetoothOn = false;
        }
        return state;
    }

    /**
     * Returns null when the stack is down; otherwise it returns the receiver obtained statically
     * from PjStrUtils, not from the sipStack instance.
     */
    public static PjSipCallback getSipState() {
        if (sipStack == null) {
            return null;
        } else {
            return PjStrUtils.getCallbackReceiver();
        }
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Announces the service on the bus with REGISTER and subscribes to the bus. The isRegistered
     * guard keeps a repeated onCreate from subscribing twice, and wakeLockHelper is built here
     * because the executor needs it on every submit.
     */
    public void onCreate() {
        Logger.logInfo(this, "onCreate() called");
        EventBus.getInstance().post(new RegisterServiceEvent(this, RegisterServiceEvent.ServiceMode.REGISTER).from(this));
        if (!EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().register(this);
        }
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.wakeLockHelper = new WakeLockHelper((PowerManager) getSystemService(POWER_SERVICE));
    }

    /**
     * Returns START_NOT_STICKY after queuing a stop when there is no network or the app was
     * quit. Otherwise it returns START_STICKY so the system restarts the service.
     */
    public int onStartCommand(Intent intent, int i, int i2) {
        Logger.logInfo(this, "onStartCommand() called");
        // A start without a network, or after the user quit, queues a DestroyTask instead of
        // starting; stopSip only enqueues, so the stop runs later on the handler thread.
        if (!DeviceUtils.isNetworkConnected(this) || AppSettings.getInstance().isHasBeenQuit()) {
            Logger.logDebug(this, "Stopping VoipService because app not running anymore or no valid connection");
            try {
                stopSip();
                return START_NOT_STICKY;
            } catch (RemoteException e) {
                Logger.logErrorDetailed(this, e, "Can't stop SIP service");
                return START_NOT_STICKY;
            }
        }
        // initSipStack runs on the caller's thread and returns the native library load result, so
        // StartTask is queued only when the libraries are available.
        if (initSipStack()) {
            Logger.logDebug(this, "Direct SIP start!");
            getExecutor().submit(new StartTask());
        } else {
            Logger.logInfo(this, "Skipping SIP start because already running or impossible to load");
        }
        return START_STICKY;
    }

    /**
     * super.onDestroy runs first, and the shared teardown then unregisters, stops the listeners
     * and queues the final cleanup.
     */
    public void onDestroy() {
        Logger.logInfo(this, "onDestroy() called");
        super.onDestroy();
        teardown();
    }

    /**
     * Removing the app from recents is handled like a destroy; teardown calls stopSelf, which can
     * lead to onDestroy and a second teardown, where the isRegistered check and the compareAndSet
     * in stopListening turn those steps into no-ops.
     */
    public void onTaskRemoved(Intent intent) {
        Logger.logInfo(this, "onTaskRemoved() called");
        super.onTaskRemoved(intent);
        teardown();
    }

    /**
     * The listeners are removed right away on the calling thread, whereas FinalizeDestroyTask is
     * queued and so runs only after every task already waiting on the executor.
     */
    private void teardown() {
        EventBus.getInstance().post(new RegisterServiceEvent(this, RegisterServiceEvent.ServiceMode.UNREGISTER).from(this));
        if (EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().unregister(this);
        }
        stopListening();
        getExecutor().submit(new FinalizeDestroyTask());
        Logger.logInfo(this, "stopSelf() called");
        stopSelf();
    }

    /**
     * @noinspection unused
     */
    public void onEvent(ServiceEvent event) {
        // This first switch only decides which actions are logged; every action still reaches the
        // dispatch switch below.
        switch (ServiceEvent.Action.groupOf(event.action)) {
            case ServiceEvent.Action.Group.SIP:
            case ServiceEvent.Action.Group.GENERAL:
                Logger.logInfo(this, "Received ServiceEvent: %s", event.action);
                break;
        }
        try {
            switch (event.action) {
                case SIP_RE_REGISTER:
                    // Re-registering means putting the account online (1); the call blocks this
                    // thread until the handler thread has finished.
                    setRegistrationState(1);
                    break;
                case SIP_RESTART:
                    restartSip();
                    break;
                case SIP_START:
                    startSip();
                    break;
                case SIP_STOP:
                // A generic STOP is treated like SIP_STOP and queues a DestroyTask.
                case STOP:
                    stopSip();
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * @noinspection unused
     */
    public void onEvent(CameraEvent event) {
        // Only CAPABILITIES_READY matters here: once the camera query finishes, an H.264 profile
        // update is queued so that the stack uses the measured capabilities.
        if (event.type == CameraEvent.Type.CAPABILITIES_READY) {
            try {
                updateH264Profile();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a long toast and logs the same text; makeCall reaches it through stack.service for an
     * unresolvable URI.
     */
    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        Logger.logInfo(this, str);
    }

    /**
     * Returns the telephony call state, or -1 when no TelephonyManager was obtained.
     */
    private int getCallState() {
        if (this.telephonyManager != null) {
            return this.telephonyManager.getCallState();
        }
        return -1;
    }

    /**
     * startSip, restartSip and stopSip only enqueue and return at once; tasks run in submission
     * order, so a stop queued after a start runs after it.
     */
    public void startSip() throws RemoteException {
        getExecutor().submit(new StartTask());
    }

    public void restartSip() throws RemoteException {
        getExecutor().submit(new RestartTask());
    }

    public void stopSip() throws RemoteException {
        getExecutor().submit(new DestroyTask());
    }

    /**
     * Pass 1 to go online or 0 to go offline. The caller blocks until the handler thread has run
     * setAccountOnline, and the result is false when no stack exists.
     */
    public boolean setRegistrationState(final int shouldBeOnline) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                return sipStack != null && sipStack.setAccountOnline(shouldBeOnline, false);
            }
        };
        getExecutor().submit(blockingTask);
        return (Boolean) blockingTask.awaitResult();
    }

    /**
     * startService first makes sure the service is in the started state before the call is placed.
     * Without a stack, the service stops itself and no call is attempted.
     */
    public void makeCall(final String account, final boolean z) throws RemoteException {
        startService(new Intent(this, VoipService.class));
        if (sipStack == null)
        {
            Logger.logError(this, "Can't place call as SIP isn't running");
            stopSelf();
            return;
        }
        // When multiple calls are disabled, any call counted as active by CallRegistry blocks a
        // new outgoing call.
        if (!AppSettings.getInstance().isSupportMultipleCalls()) {
            if (CallRegistry.getInstance().countActive() > 0) {
                Logger.logError(this, "Can't start another call because multiple calls are not supported");
                return;
            }
        }
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    PjStrUtils stack = sipStack;
                    // The stack is read again inside the task, because it may have been shut down
                    // between submission and execution.
                    if (stack.started.get()) {
                        CallTarget target = stack.resolveCallTarget(account);
                        if (target != null) {
                            pj_str_t uri = pjsua.pj_str_copy(target.uri);
                            // Output arrays required by the native binding; callId[0] receives the
                            // new call id on success.
                            byte[] userData = new byte[1];
                            int[] callId = new int[1];
                            pjsua_call_setting callSetting = new pjsua_call_setting();
                            pjsua_msg_data msgData = new pjsua_msg_data();
                            int accountId = target.accountId;
                            pjsua.call_setting_default(callSetting);
                            callSetting.setAud_cnt(1L);
                            // Video is offered when video is enabled and either the
                            // vid_offer_on_outgoing_call setting or the caller's flag z is true;
                            // for example, offer false and z true gives 1, and both false gives 0.
                            if (AppSettings.getInstance().isUseVideo()) {
                                callSetting.setVid_cnt(!AppSettings.getInstance().getBoolean("vid_offer_on_outgoing_call").booleanValue() && !z
                                        ? 0L : 1L);
                            } else {
                                callSetting.setVid_cnt(0L);
                            }
                            // PJSUA_CALL_INCLUDE_DISABLED_MEDIA keeps disabled media lines in the
                            // offer when the setting asks for it; otherwise no flags are set.
                            callSetting.setFlag(AppSettings.getInstance().isVidIncludeDisabledMedia()
                                    ? pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA.swigValue() : 0L);
                            callSetting.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());
                            // Temporary pool with 512 bytes initial size and 512 bytes increment,
                            // used to fill the account-specific message data headers.
                            pj_pool_t pool = pjsua.pool_create("call_tmp", 512L, 512L);
                            pjsua.msg_data_init(msgData);
                            pjsua.sipphone_init_acc_msg_data(pool, accountId, msgData);
                            if (pjsua.call_make_call(accountId, uri, callSetting, userData, msgData, callId)
                                    == pjsuaConstants.PJ_SUCCESS) {
                                // The DTMF suffix taken from the dialled target is kept per call
                                // id so that it can be sent once the call is up.
                                stack.pendingDtmf.put(callId[0], target.dtmf);
                                Logger.logDebug(stack, "DTMF - Store for %d - %s", Integer.valueOf(callId[0]), target.dtmf);
                                Logger.logError(stack, PjStrUtils.toJavaString(msgData.getMsg_body()));
                            }
                            // Returning here means the toast below appears only when the target
                            // could not be resolved.
                            return;
                        }
                        stack.service.showToast("invalid sip uri : ".concat(String.valueOf(account)));
                    }
                }
            }
        });
    }

    /**
     * Answers with SIP status 200; the result is the stack's return code, or -1 without a stack.
     */
    public int answerCall(final int i) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    return Integer.valueOf(sipStack.answerCall(i, 200));
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * Hangs up with status code 0, which leaves the stack to pick the response code; the result is
     * -1 without a stack.
     */
    public int hangupCall(final int i) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    return Integer.valueOf(sipStack.hangupCall(i, 0));
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    public int sendDtmfTone(final int i, final int i2) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    // Returns -1 unless the stack is started and pjsua reports the call as active;
                    // for example, KEYCODE_5 is 12 and 12 - KEYCODE_0 (7) yields the digit string
                    // "5".
                    PjStrUtils stack = sipStack;
                    // The tone id is a KeyEvent key code: a digit, '*' or '#'
                    return stack.started.get() && pjsua.call_is_active(i) == pjsuaConstants.PJ_TRUE
                            ? stack.sendDtmf(i,
                            i2 >= KeyEvent.KEYCODE_0 && i2 <= KeyEvent.KEYCODE_9 ? String.valueOf(i2 - KeyEvent.KEYCODE_0)
                            : i2 == KeyEvent.KEYCODE_POUND ? "#" : i2 == KeyEvent.KEYCODE_STAR ? "*" : String.valueOf(KeyCharacterMap.load(1).getNumber(i2))) : -1;
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * Both hold and unhold run on the handler thread and return the stack result, or -1 when no
     * stack exists.
     */
    public int holdCall(final int i) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    return Integer.valueOf(sipStack.holdCall(i));
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    public int unholdCall(final int i) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    return Integer.valueOf(sipStack.unholdCall(i));
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * Sends a SIP UPDATE that keeps one audio stream and drops video (vid_cnt 0), using the
     * configured account's message data rather than a per-call account; updateCall builds the same
     * request.
     */
    private int updateCallMedia(final int i) {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    int result = -1;
                    if (sipStack.started.get()) {
                        pjsua_call_setting callSetting = new pjsua_call_setting();
                        pjsua.call_setting_default(callSetting);
                        callSetting.setAud_cnt(1L);
                        callSetting.setVid_cnt(0L);
                        callSetting.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());
                        callSetting.setFlag(0L);
                        pjsua_msg_data msgData = new pjsua_msg_data();
                        pj_pool_t pool = pjsua.pool_create("call_tmp", 512L, 512L);
                        pjsua.msg_data_init(msgData);
                        pjsua.sipphone_init_acc_msg_data(pool, SipAccountConfig.getInstance().pjsuaAccountId, msgData);
                        result = pjsua.call_update2(i, callSetting, msgData);
                    }
                    return result;
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * An audio-only answer is a re-INVITE with video turned off.
     */
    private int answerAudioCall(final int i) throws RemoteException {
        return reinviteCall(i, false);
    }

    /**
     * Re-INVITEs call i with one audio stream and one video stream when z is true, or none when it
     * is false; the result is -1 when the stack is absent or not started.
     */
    public int reinviteCall(final int i, final boolean z) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    int result = -1;
                    if (sipStack.started.get()) {
                        pjsua_call_setting callSetting = new pjsua_call_setting();
                        pjsua.call_setting_default(callSetting);
                        callSetting.setAud_cnt(1L);
                        callSetting.setVid_cnt(!z ? 0L : 1L);
                        callSetting.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());
                        callSetting.setFlag(0L);
                        pjsua_msg_data msgData = new pjsua_msg_data();
                        pj_pool_t pool = pjsua.pool_create("call_tmp", 512L, 512L);
                        pjsua.msg_data_init(msgData);
                        pjsua.sipphone_init_acc_msg_data(pool, SipAccountConfig.getInstance().pjsuaAccountId, msgData);
                        result = pjsua.call_reinvite2(i, callSetting, msgData);
                    }
                    return result;
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * Must run on the executor thread. Called from anywhere else, it wraps itself in a
     * BlockingTask and waits, and the recursive call then passes the looper check.
     * Boolean.TRUE.equals maps a null result to false.
     */
    public boolean renewRegistration() {
        if (Looper.myLooper() != getExecutor().getLooper()) {
            BlockingTask blockingTask = new BlockingTask() {
                @Override
                protected Object compute() {
                    return renewRegistration();
                }
            };
            getExecutor().submit(blockingTask);
            return Boolean.TRUE.equals(blockingTask.awaitResult());
        }
        if (sipStack != null) {
            // Only confirmed calls are renewed; with none, the method returns false without
            // touching the registration.
            List sessionsMatching = CallRegistry.getInstance().sessionsMatching(Arrays.asList(new CallRegistry.CallFilter[]{CallRegistry.CallFilter.IS_CONFIRMED}));
            if (ValueChecks.hasListItems(sessionsMatching)) {
                // With video on, the resolution is picked again for the current network, and the
                // H.264 profile is refreshed before the calls are re-invited.
                if (AppSettings.getInstance().isUseVideo()) {
                    CameraCapabilities.getInstance().selectResolutionByNetwork();
                    sipStack.updateH264Profile();
                }
                Logger.logDebug(this, "Setting account registration, renew: %b", Boolean.valueOf(SipAccountConfig.getInstance().autoRegister));
                // Re-applies the registration with the renew flag, online or offline depending on
                // autoRegister.
                boolean accountOnline = sipStack.setAccountOnline(SipAccountConfig.getInstance().autoRegister ? 1 : 0, true);
                Iterator it = sessionsMatching.iterator();
                while (it.hasNext()) {
                    CallData session = (CallData) it.next();
                    try {
                        PjStrUtils stack = sipStack;
                        int callId = session.callId;
                        // Each confirmed call is re-INVITEd with PJSUA_CALL_UPDATE_CONTACT so that
                        // the peer learns the new contact address. The first call that does not
                        // return -1 while the account is online ends the method with true, so
                        // later calls in the list are not re-invited.
                        if ((stack.started.get()
                                ? pjsua.call_reinvite(callId, pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue(), null)
                                : -1) != -1 && accountOnline) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Changes the Bluetooth audio route on the handler thread; does nothing unless the stack is
     * started and has an audio manager.
     */
    public void setBluetoothOn(final boolean z) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    PjStrUtils stack = sipStack;
                    if (stack.started.get() && stack.audioManager != null) {
                        VoipAudioManager audio = stack.audioManager;
                        Logger.logDebug(audio, "Set BT %b", Boolean.valueOf(z));
                        // During an active, non-ringing call, the route flag is changed between
                        // detaching and reattaching the sound device; in that branch the Bluetooth
                        // wrapper itself is not called.
                        if (audio.service != null && audio.callActive && !audio.ringer.isRinging()) {
                            // Switch the route with the sound device detached
                            try {
                                audio.service.disableSoundDevice();
                                audio.bluetoothOn = z;
                                audio.service.enableSoundDevice();
                                return;
                            } catch (RemoteException e) {
                                Logger.logErrorDetailed(audio, e, "Can't set SND");
                                return;
                            }
                        }
                        // With no active call or while ringing, the flag is stored and the wrapper
                        // switches at once.
                        audio.bluetoothOn = z;
                        audio.bluetoothWrapper.setBluetoothOn(z);
                    }
                }
            }
        });
    }

    /**
     * Mutes through the stack's audio manager only while the stack is started.
     */
    public void setMicrophoneMute(final boolean z) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    PjStrUtils stack = sipStack;
                    if (stack.started.get() && stack.audioManager != null) {
                        stack.audioManager.setAudioMuted(z);
                    }
                }
            }
        });
    }

    public void setSpeakerOn(final boolean z) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    PjStrUtils stack = sipStack;
                    if (stack.started.get() && stack.audioManager != null) {
                        VoipAudioManager audio = stack.audioManager;
                        // During an active, non-ringing call, only the system speakerphone is
                        // switched; the cached flag that getCallAudio falls back to is left as it
                        // was.
                        if (audio.service != null && audio.callActive && !audio.ringer.isRinging()) {
                            try {
                                audio.systemAudioManager.setSpeakerphoneOn(z);
                                return;
                            } catch (Exception e) {
                                Logger.logErrorDetailed(audio, e, "Can't set SND");
                                return;
                            }
                        }
                        // Outside an active call, the cached flag is updated as well, so
                        // getCallAudio still reports it when no system manager is attached.
                        audio.speakerphoneOn = z;
                        audio.systemAudioManager.setSpeakerphoneOn(z);
                    }
                }
            }
        });
    }

    /**
     * Handles a volume key for a session on the caller's thread, not on the executor. For an
     * online session it only silences ringing; otherwise it adjusts the call stream.
     */
    public void adjustVolume(CallData sipCallSession, final int i) throws RemoteException {
        if (sipCallSession == null) {
            Logger.logError(this, "Can't adjust volume, SipCallSession is null");
        } else if (sipCallSession.isOnline()) {
            if (sipStack != null) {
                if (sipStack.audioManager != null) {
                    sipStack.audioManager.stopRinging();
                }
            }
        } else if (sipStack != null) {
            PjStrUtils stack = sipStack;
            int streamType = DeviceUtils.getAudioStream(stack.audioManager.bluetoothOn);
            if (stack.audioManager != null) {
                VoipAudioManager audio = stack.audioManager;
                // The stream volume is adjusted through the system manager, with FLAG_SHOW_UI so
                // that the volume slider appears.
                audio.applyVolume(streamType, -9999);
                audio.systemAudioManager.adjustStreamVolume(streamType, i, AudioManager.FLAG_SHOW_UI);
                // The ring stream also feeds the ringer, which needs its volume refreshed.
                if (streamType == AudioManager.STREAM_RING) {
                    audio.ringer.updateVolume();
                }
                int currentStream = DeviceUtils.getAudioStream(audio.bluetoothOn);
                // The level is saved as a percentage only when the route has not changed
                // meanwhile; for example, volume 5 of max 7 gives 5 / 7 * 100 = 71.4, stored as
                // 71.
                if (streamType == currentStream) {
                    float maxVolume = audio.systemAudioManager.getStreamMaxVolume(currentStream);
                    int percent = (int) (audio.systemAudioManager.getStreamVolume(currentStream) / maxVolume * 100.0F);
                    AppSettings.getInstance().setSndStreamLevel(percent);
                }
            }
        }
    }

    /**
     * Blind transfer of call i to the resolved target URI; -1 when the stack is not started or the
     * address cannot be resolved.
     */
    public int transfer(final int i, final String str) throws RemoteException {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    int result = -1;
                    if (sipStack.started.get()) {
                        CallTarget target = sipStack.resolveCallTarget(str);
                        if (target != null) {
                            result = pjsua.call_xfer(i, pjsua.pj_str_copy(target.uri), null);
                        }
                    }
                    return result;
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * Attended transfer: call i is transferred so that it replaces call i2, with i3 passed as
     * pjsua options; -1 unless the stack is started.
     */
    private int transferCallWithReplaces(final int i, final int i2, final int i3) {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    return sipStack.started.get() ? pjsua.call_xfer_replaces(i, i2, i3, null) : -1;
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * The native SAS-verified call is made only when the stack is started, but the ZRTP receiver
     * state is refreshed either way so that the UI reflects the call.
     */
    public void confirmZrtpSas(final int i) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    if (sipStack.started.get()) {
                        pjsua.jzrtp_SASVerified(i);
                    }
                    sipStack.zrtpReceiver.updateSasState(i);
                }
            }
        });
    }

    /**
     * Same pattern as confirming: native revoke only when started, receiver state refreshed
     * regardless.
     */
    public void revokeZrtpSas(final int i) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    if (sipStack.started.get()) {
                        pjsua.jzrtp_SASRevoked(i);
                    }
                    sipStack.zrtpReceiver.updateSasState(i);
                }
            }
        });
    }

    /**
     * Scales the transmit level of conference slot 0 (pjsua's sound device port) by f; skipped
     * unless the stack is started and a PjStrUtils instance exists.
     */
    public void adjustTxLevel(final float f) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    if (sipStack.started.get() && PjStrUtils.instance != null) {
                        pjsua.conf_adjust_tx_level(0, f);
                    }
                }
            }
        });
    }

    /**
     * Same as adjustTxLevel, but for the receive level of slot 0.
     */
    public void adjustRxLevel(final float f) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null) {
                    if (sipStack.started.get() && PjStrUtils.instance != null) {
                        pjsua.conf_adjust_rx_level(0, f);
                    }
                }
            }
        });
    }

    /**
     * Detaches pjsua from the sound device, so the audio hardware is released while calls stay up.
     */
    private void disableSoundDevice() throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null && sipStack.started.get()) {
                    pjsua.set_no_snd_dev();
                }
            }
        });
    }

    /**
     * Reattaches pjsua to capture device 0 and playback device 0.
     */
    private void enableSoundDevice() throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                if (sipStack != null && sipStack.started.get()) {
                    pjsua.set_snd_dev(0, 0);
                }
            }
        });
    }

    /**
     * Adds a video stream in direction pjmedia_dir to call i on the handler thread.
     */
    private void addVideoStream(final int i, final pjmedia_dir pjmedia_dir) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.addVideoStream(i, pjmedia_dir);
            }
        });
    }

    /**
     * Removes the call's video stream only when video is enabled in settings and the session has
     * video.
     */
    private void removeVideoStream(final int i) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils stack = sipStack;
                if (AppSettings.getInstance().isUseVideo() && CallRegistry.getInstance().getSession(i).isVideoEnabled()) {
                    Logger.logError(stack, "removeVideoStream");
                    pjsua.call_set_vid_strm(i, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_REMOVE, null);
                }
            }
        });
    }

    /**
     * The video methods below only forward to the stack or to PjStrUtils, but running them on the
     * executor keeps them in order with the other stack calls.
     */
    public void setVideoDirection(final int i, final pjmedia_dir pjmedia_dir) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.setVideoDirection(i, pjmedia_dir);
            }
        });
    }

    public void startVideoStream(final int i) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.startVideoTransmit(i);
            }
        });
    }

    public void stopVideoStream(final int i) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.stopVideoTransmit(i);
            }
        });
    }

    private void sendVideoKeyframe(final int i) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.sendVideoKeyframe(i);
            }
        });
    }

    /**
     * The incoming renderer and the outgoing capturer each take the Surface for call i.
     */
    public void setIncomingVideoSurface(final int i, final Surface surface) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.setVideoRenderer(i, surface);
            }
        });
    }

    public void setOutgoingVideoSurface(final int i, final Surface surface) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.setVideoCapturer(i, surface);
            }
        });
    }

    /**
     * Toggles receiving video for call i through setVideoRx.
     */
    public void enableIncomingVideo(final int i, final boolean z) throws RemoteException {
        setVideoRx(i, z);
    }

    private void setVideoRx(final int i, final boolean z) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils.setVideoRx(i, z);
            }
        });
    }

    /**
     * Reapplies the sound device configuration through the stack.
     */
    private void resetMedia() {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.setSndDev();
            }
        });
    }

    /**
     * Passes a telephony call state to the stack for audio mode handling.
     */
    private void setCallAudioMode(final int i) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.onTelephonyStateChanged(i);
            }
        });
    }

    private void setShowIncomingVideo(final int i, final boolean z) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils.setShowIncoming(i, z);
            }
        });
    }

    /**
     * Only the device index i2 and the flag z reach PjStrUtils.
     */
    private void setVideoCapture(final int i, final int i2, final boolean z) {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils.setVideoCaptureDevice(i2, z);
            }
        });
    }

    /**
     * z selects the front camera: true passes (2, 1) and false passes (1, 2) as the old and new
     * camera ids to pjsua, with PJ_FALSE as the last argument; nothing happens when video is off.
     */
    public void setFrontCamera(final boolean z) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils stack = sipStack;
                if (AppSettings.getInstance().isUseVideo()) {
                    int oldCamera;
                    if (z) {
                        oldCamera = 2;
                    } else {
                        oldCamera = 1;
                    }
                    int newCamera;
                    if (z) {
                        newCamera = 1;
                    } else {
                        newCamera = 2;
                    }
                    Logger.logError(stack, "old %d, new %d", oldCamera, newCamera);
                    pjsua.vid_set_camera(oldCamera, newCamera, pjsuaConstants.PJ_FALSE);
                }
            }
        });
    }

    /**
     * Turns the stack's video orientation to the camera's rotation in degrees; flip mirrors it.
     */
    public void setVideoOrientation(final int cameraId, final int degrees, final boolean flip) throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils.setVideoOrientation(degrees, flip);
            }
        });
    }

    public void refreshVideoDevices() throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                PjStrUtils.refreshVideoDevices();
            }
        });
    }

    /**
     * Same as restartSip: queues a RestartTask.
     */
    public void restartSipStack() throws RemoteException {
        restartSip();
    }

    /**
     * Queued so that the profile update runs after any pending stack start.
     */
    private void updateH264Profile() throws RemoteException {
        getExecutor().submit(new VoipTask() {
            @Override
            protected void execute() {
                sipStack.updateH264Profile();
            }
        });
    }

    // Message handling thread
    public VoipExecutor getExecutor() {
        // A new executor is built when none exists or when the existing one's weak reference no
        // longer points to this instance, for example after the system creates a new service
        // object.
        if (executor == null) {
            Logger.logInfo(this, "Executor not existing, creating Executor.");
            executor = new VoipExecutor(this);
        }
        if (executor.isStale(this)) {
            Logger.logInfo(this, "Recreating Executor because Handler thread is dead.");
            executor = new VoipExecutor(this);
        }
        return executor;
    }

    /**
     * getLooper on a started HandlerThread waits until its looper is ready, so the Handler
     * constructor always receives a non-null looper.
     */
    private static Looper getExecutorLooper() {
        if (handlerThread == null) {
            Logger.logDebug(VoipService.class, "Creating new handler thread");
            handlerThread = new HandlerThread("VoipService.Executor");
            handlerThread.start();
        }
        return handlerThread.getLooper();
    }

    /**
     * Base for all queued work; run simply delegates to execute so that subclasses only implement
     * execute.
     */
    public abstract static class VoipTask implements Runnable {

        @Override
        public void run() {
            execute();
        }

        protected abstract void execute();
    }

    /**
     * Handler bound to the shared looper; the weak reference lets a destroyed service be collected
     * even while messages are still queued.
     */
    public static final class VoipExecutor extends Handler {
        final WeakReference<VoipService> serviceRef;

        VoipExecutor(VoipService service) {
            super(VoipService.getExecutorLooper());
            serviceRef = new WeakReference<>(service);
        }

        boolean isStale(VoipService service) {
            return serviceRef == null || serviceRef.get() == null || serviceRef.get() != service;
        }

        /**
         * A wake lock is taken for this runnable before it is queued and released in runAndCleanup
         * after it runs; if the service is gone, the runnable is still queued without a lock.
         */
        public final void submit(Runnable runnable) {
            VoipService service = serviceRef.get();
            if (service != null) {
                service.wakeLockHelper.acquire(runnable);
            } else {
                Logger.logWarn(this, "Executors WeakReference to VoipService is null");
            }
            Message.obtain(this, 0, runnable).sendToTarget();
        }

        @Override
        public void handleMessage(Message message) {
            if (message.obj instanceof Runnable) {
                runAndCleanup((Runnable) message.obj);
            } else {
                Logger.logWarn(this, "can't handle msg: %s", message);
            }
        }

        /**
         * Any Throwable from a task is logged and swallowed so that the shared looper thread keeps
         * running; the release in finally pairs with the acquire in submit whenever the service is
         * still reachable.
         */
        private void runAndCleanup(Runnable runnable) {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                Logger.logVerboseDetailed(this, throwable, "run task: %s", runnable);
            } finally {
                VoipService service = serviceRef.get();
                if (service != null) {
                    service.wakeLockHelper.release(runnable);
                }
            }
        }
    }


    /**
     * Inner class so that compute can use service state. The semaphore starts with zero permits,
     * so awaitResult blocks until execute finishes; it must not be awaited on the executor thread,
     * because the task would then never run, which is why renewRegistration checks the looper
     * first.
     */
    public abstract class BlockingTask extends VoipTask {
        private Object result;
        private final Semaphore semaphore = new Semaphore(0);

        BlockingTask() {
        }

        protected abstract Object compute();

        private void setResult(Object obj) {
            this.result = obj;
            this.semaphore.release();
        }

        /**
         * On interruption it logs and returns the current result, which is null if compute has not
         * finished yet.
         */
        public final Object awaitResult() {
            try {
                this.semaphore.acquire();
            } catch (InterruptedException e) {
                Logger.logError(this, "Can't acquire run semaphore... problem...");
            }
            return this.result;
        }

        /**
         * setResult is the only place that releases the semaphore; it runs in finally so the
         * waiting caller wakes even when compute() throws, with a null result.
         */
        public final void execute() {
            Object value = null;
            try {
                value = compute();
            } finally {
                setResult(value);
            }
        }
    }

    /**
     * Call-state changes are forwarded to the handler thread. The first callback only clears
     * initialState, because Android reports the current state right after listen() is called.
     */
    final class PhoneStateMonitor extends PhoneStateListener {
        private boolean initialState;

        private PhoneStateMonitor() {
            this.initialState = true;
        }

        public final void onCallStateChanged(final int state, String incomingNumber) {
            if (!initialState) {
                Logger.logDebug(this, "Call state has changed! state: %d, incoming number: %s ", state, incomingNumber);
                getExecutor().submit(new VoipTask() {

                    protected void execute() {
                        if (sipStack != null) {
                            PjStrUtils stack = sipStack;
                            // Any non-idle state, whether ringing or off-hook, silences the SIP
                            // ringer.
                            if (state != TelephonyManager.CALL_STATE_IDLE && stack.audioManager != null) {
                                stack.audioManager.stopRinging();
                            }
                            // The restore steps below run when the state is idle, and also when
                            // PjStrUtils.instance is null.
                            if (state != TelephonyManager.CALL_STATE_IDLE && PjStrUtils.instance != null) {
                                List<CallData> calls = CallRegistry.getInstance().sessionsMatching(Arrays.asList(new CallRegistry.CallFilter[]{CallRegistry.CallFilter.IS_CONFIRMED}));
                                if (ValueChecks.hasListItems(calls)) {
                                    CallData call = calls.get(0);
                                    if (call != null) {
                                        AudioManager systemAudio = (AudioManager) stack.service.getSystemService(Context.AUDIO_SERVICE);
                                        // Off-hook: the first confirmed SIP call is held, and its
                                        // id is kept so that the idle branch can resume it. The
                                        // sound device is also released and the audio mode is set
                                        // to in-call.
                                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                            // Put the SIP call on hold while the phone call is active
                                            stack.heldCallId = call.callId;
                                            stack.holdCall(stack.heldCallId.intValue());
                                            pjsua.set_no_snd_dev();
                                            if (systemAudio != null) {
                                                systemAudio.setMode(AudioManager.MODE_IN_CALL);
                                                return;
                                            }
                                        } else {
                                            // Ringing: the current ringer mode is saved and the
                                            // ringer is set to silent. The idle branch
                                            // restores the saved mode.
                                            if (systemAudio != null) {
                                                stack.savedRingerMode = systemAudio.getRingerMode();
                                                systemAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                            }
                                            if (stack.audioManager != null) {
                                                stack.audioManager.onPhoneRinging();
                                            }
                                        }
                                    }
                                }
                                // The non-idle branch always returns here, so the restore steps
                                // are skipped while the phone is busy.
                                return;
                            }
                            // Back to idle: the sound device is reattached before unholding so
                            // that the resumed SIP call has audio, and heldCallId is cleared so
                            // that a later idle does not unhold it again.
                            if (stack.heldCallId != null && stack.started.get()) {
                                pjsua.set_snd_dev(0, 0);
                                stack.unholdCall(stack.heldCallId.intValue());
                                stack.heldCallId = null;
                            }
                            // Restores the ringer mode saved when ringing began; the saved value
                            // is kept if no AudioManager is available, so a later idle can try
                            // again.
                            if (stack.savedRingerMode != null) {
                                AudioManager systemAudio = (AudioManager) stack.service.getSystemService(Context.AUDIO_SERVICE);
                                if (systemAudio != null) {
                                    systemAudio.setRingerMode(stack.savedRingerMode);
                                    stack.savedRingerMode = null;
                                }
                            }
                        }
                    }
                });
            } else {
                initialState = false;
            }
            // The base listener is notified in every case, including the skipped initial callback.
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * The service stops itself only when the stack reports a successful stop; otherwise it keeps
     * running.
     */
    final class DestroyTask extends VoipTask {
        protected final void execute() {
            Logger.logDebug(this, "Entering DestroyRunnable");
            if (shutdownSipStack()) {
                Logger.logInfo(this, "SIP Stack stopped");
                stopSelf();
            } else {
                Logger.logWarn(this, "SIP Stack already stopped by somebody else!");
            }
        }
    }

    /**
     * Final cleanup, queued by teardown. It clears the executor field first so that any later
     * getExecutor builds a new one.
     */
    final class FinalizeDestroyTask extends VoipTask {
        protected final void execute() {
            executor = null;
            Logger.logDebug(this, "Entering FinalizeDestroyRunnable");
            if (wakeLockHelper != null) {
                Logger.logInfo(this, "Resetting SIP WakeLock");
                wakeLockHelper.releaseAll();
            }
            // Resets the camera capabilities and encoder settings singletons to empty, so that the
            // next video-enabled start queries the cameras again.
            if (cameraCapabilities != null) {
                CameraCapabilities capabilities = cameraCapabilities;
                capabilities.backCamera = null;
                capabilities.frontCamera = null;
                capabilities.capabilitiesQueried.set(false);
                VideoEncoderSettings encoderSettings = capabilities.encoderSettings;
                encoderSettings.profiles.clear();
                encoderSettings.initialized.set(false);
                VideoEncoderSettings.instance = null;
                capabilities.resolution = null;
                capabilities.width = 0;
                capabilities.height = 0;
                capabilities.fps = 0;
                capabilities.openH264Level = 0;
                capabilities.context = null;
                CameraCapabilities.instance = null;
                cameraCapabilities = null;
            }
            // Stops the stack if a DestroyTask has not already done so; a null stack is reported
            // as stopped.
            if (shutdownSipStack()) {
                Logger.logInfo(this, "SIP Stack stopped");
            } else {
                Logger.logWarn(this, "SIP Stack already stopped by somebody else!");
            }
            // The registered flag is cleared, and the static stack and thread references are
            // dropped, so that the next start initialises from scratch.
            AppSettings.getInstance().setSipRegistered(false);
            sipStack = null;
            handlerThread = null;
            System.gc();
            Logger.logInfo(this, "--- SIP SERVICE DESTROYED ---");
        }
    }

    /**
     * Restarts only after a successful stop. shutdownSipStack nulls sipStack, so startAccount
     * loads a new instance through initSipStack.
     */
    final class RestartTask extends VoipTask {
        protected final void execute() {
            if (shutdownSipStack()) {
                startAccount();
            } else {
                Logger.logError(this, "Can't stop ... so do not restart ! ");
            }
        }
    }

    final class StartTask extends VoipTask {
        protected final void execute() {
            startAccount();
        }
    }

    /**
     * Tracks the broadcast receiver and the phone listener together, so that startListening and
     * stopListening each act only once per cycle.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    /**
     * FAILED carries an optional status code (0 when absent), and both FAILED and SUCCESS update
     * the registered flag and post a RegistrationEvent; REGISTRATION_CHANGED is in the filter but
     * matches neither branch, so it changes nothing.
     */
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_FAILED")) {
                int i = 0;
                Bundle extras = intent.getExtras();
                if (!(extras == null || extras.isEmpty())) {
                    i = extras.getInt("extra_sip_registration_status_code", 0);
                }
                AppSettings.getInstance().setSipRegistered(false);
                EventBus.getInstance().post(new RegistrationEvent(RegistrationEvent.Status.FAILED, i).from(VoipService.this));
            } else if (ValueChecks.textEquals(action, "com.bribevik.sipstack.service.REGISTRATION_SUCCESS")) {
                AppSettings.getInstance().setSipRegistered(true);
                EventBus.getInstance().post(new RegistrationEvent(RegistrationEvent.Status.SUCCESS).from(VoipService.this));
            }
        }
    };

    private void startListening() {
        if (this.receiverRegistered.compareAndSet(false, true)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_FAILED");
            intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_CHANGED");
            intentFilter.addAction("com.bribevik.sipstack.service.REGISTRATION_SUCCESS");
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(this.registrationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.registrationReceiver, intentFilter);
            }
            if (this.phoneListener == null) {
                Logger.logDebug(this, "Listen for phone state ");
                this.phoneListener = new PhoneStateMonitor();
                // LISTEN_NONE in stopListening removes the listener again.
                this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Undoes startListening; an unregister failure is only logged, so the phone listener is still
     * removed.
     */
    private void stopListening() {
        if (this.receiverRegistered.compareAndSet(true, false)) {
            try {
                unregisterReceiver(this.registrationReceiver);
            } catch (Exception e) {
                Logger.logErrorDetailed(this, e, "Can't unregister BroadcastReceiver");
            }
            if (this.phoneListener != null) {
                Logger.logDebug(this, "Unregister telephony receiver");
                this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
                this.phoneListener = null;
            }
        }
    }

    /**
     * Reuses an existing stack object and returns the native library load result on every call.
     */
    private static boolean initSipStack() {
        if (sipStack == null) {
            sipStack = PjStrUtils.getInstance();
        }
        return sipStack.loadNativeLibs();
    }

    /**
     * Starts only if all of these hold: a network is connected, the app is started or logging in,
     * username, password and server are non-empty, and the app was not quit. Any failed check only
     * logs, and the service keeps running.
     */
    private void startAccount() {
        if (DeviceUtils.isNetworkConnected(this)) {
            if (AppSettings.getInstance().started.get() || AppSettings.getInstance().loginInProgress.get()) {
                if (ValueChecks.isEmptyText(AppSettings.getInstance().getString("sip_username"))) {
                    Logger.logError(this, "SIP username is null, can't start!");
                } else if (ValueChecks.isEmptyText(AppSettings.getInstance().getString("sip_password"))) {
                    Logger.logError(this, "SIP password is null, can't start!");
                } else if (ValueChecks.isEmptyText(AppSettings.getInstance().getString("sip_server"))) {
                    Logger.logError(this, "SIP server is null, can't start!");
                } else if (AppSettings.getInstance().isHasBeenQuit()) {
                    Logger.logError(this, "App has been quit, cannot start SIP stack");
                } else {
                    if (sipStack == null) {
                        Logger.logDebug(this, "Start was asked and pjSipService in not there");
                        if (!initSipStack()) {
                            Logger.logError(this, "Unable to load SIP stack !! ");
                            return;
                        }
                    }
                    Logger.logDebug(this, "Ask SIP stack to start itself");
                    // Listening, account registration and the camera query happen only after the
                    // stack has started successfully.
                    if (sipStack.start(this)) {
                        startListening();
                        registerAccount();
                        if (AppSettings.getInstance().isUseVideo()) {
                            this.cameraCapabilities = CameraCapabilities.getInstance();
                            // The camera query runs once per capabilities lifecycle;
                            // FinalizeDestroyTask clears capabilitiesQueried so that the next
                            // start queries again.
                            if (!this.cameraCapabilities.capabilitiesQueried.get()) {
                                CameraCapabilities capabilities = this.cameraCapabilities;
                                capabilities.context = getApplicationContext();
                                capabilities.encoderSettings.init(capabilities.context);
                                AsyncTaskExecutor.executeOnThreadPool(new CameraCapabilities.CameraQueryTask(capabilities.handler), new Void[0]);
                            }
                        }
                        EventBus.getInstance().post(new SipEvent(SipEvent.StackState.CREATED).from(this));
                    }
                }
            } else {
                Logger.logError(this, "SIP account hasn't been created yet!");
            }
        } else {
            Logger.logError(this, "No valid connection found");
        }
    }

    /**
     * Treats a missing stack as already stopped. On success it removes the listeners, releases the
     * locks, empties and drops the CallRegistry singleton and nulls the stack; on failure all of
     * these are left as they were.
     */
    private boolean shutdownSipStack() {
        boolean stop;
        if (sipStack != null) {
            stop = sipStack.stop();
        } else {
            Logger.logWarn(this, "SIP stack isn't running");
            stop = true;
        }
        if (stop) {
            stopListening();
            releaseWakeLocks();
            CallRegistry.getInstance().callEntries.clear();
            CallRegistry.instance = null;
            sipStack = null;
        }
        return stop;
    }

    /**
     * The locks are held only when both adding and registering the account succeed; any failure
     * releases them.
     */
    private void registerAccount() {
        Logger.logDebug(this, "We are adding the SIP account");
        if (sipStack != null ? sipStack.addAccount() : false) {
            if (sipStack != null ? sipStack.registerAccount() : false) {
                acquireWakeLocks();
                return;
            }
        }
        releaseWakeLocks();
    }

    /**
     * Releases the locks and takes the account offline (0), blocking until the executor has run
     * the change.
     */
    private void unregisterAccount() {
        releaseWakeLocks();
        try {
            setRegistrationState(0);
        } catch (RemoteException e) {
            Logger.logErrorDetailed(this, e, "Can't set account registration");
        }
    }

    /**
     * wakeLockHeld is set to true even if neither lock ends up acquired, so later calls do nothing
     * until releaseWakeLocks resets it.
     */
    private synchronized void acquireWakeLocks() {
        if (this.wakeLockHeld.compareAndSet(false, true)) {
            // The partial CPU lock is used only when the use_partial_wake_lock setting is on.
            if (AppSettings.getInstance().getBoolean("use_partial_wake_lock")) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (this.partialWakeLock == null && powerManager != null) {
                    // The lock is not reference counted, so a single release() drops it however
                    // often it was acquired.
                    this.partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppSettings.getInstance().packageName + ":com.bribevik.sipstack.service.VoipService:WakeLock");
                    this.partialWakeLock.setReferenceCounted(false);
                }
                if (this.partialWakeLock != null && !this.partialWakeLock.isHeld()) {
                    this.partialWakeLock.acquire();
                }
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                if (this.wifiLock == null) {
                    // The mode is fixed when the lock is first created, so a later change of
                    // lock_wifi_perfs has no effect on this lock.
                    this.wifiLock = wifiManager.createWifiLock(
                            AppSettings.getInstance().getBoolean("lock_wifi_perfs").booleanValue()
                                    ? WifiManager.WIFI_MODE_FULL_HIGH_PERF
                                    : WifiManager.WIFI_MODE_FULL,
                            AppSettings.getInstance().packageName +
                                    ":com.bribevik.sipstack.service.VoipService:WifiLock");
                    this.wifiLock.setReferenceCounted(false);
                }
                // The Wi-Fi lock is created regardless, but it is acquired only when lock_wifi is
                // on and the supplicant state maps to OBTAINING_IPADDR or CONNECTED.
                if (AppSettings.getInstance().getBoolean("lock_wifi")) {
                    if (!this.wifiLock.isHeld()) {
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        if (connectionInfo != null) {
                            NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                            if ((detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR
                                    || detailedState == NetworkInfo.DetailedState.CONNECTED)
                                    && !this.wifiLock.isHeld()) {
                                this.wifiLock.acquire();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases only the locks currently held; both lock objects are kept so that acquireWakeLocks
     * can reuse them.
     */
    private synchronized void releaseWakeLocks() {
        if (this.wakeLockHeld.compareAndSet(true, false)) {
            if (!(this.partialWakeLock == null || !this.partialWakeLock.isHeld())) {
                this.partialWakeLock.release();
            }
            if (!(this.wifiLock == null || !this.wifiLock.isHeld())) {
                this.wifiLock.release();
            }
        }
    }

    /**
     * Same request as updateCallMedia: an audio-only UPDATE for call i, or -1 when the stack is
     * absent or not started.
     */
    private int updateCall(final int i) {
        BlockingTask blockingTask = new BlockingTask() {
            @Override
            protected Object compute() {
                if (sipStack != null) {
                    int result = -1;
                    if (sipStack.started.get()) {
                        pjsua_call_setting callSetting = new pjsua_call_setting();
                        pjsua.call_setting_default(callSetting);
                        callSetting.setAud_cnt(1L);
                        callSetting.setVid_cnt(0L);
                        callSetting.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());
                        callSetting.setFlag(0L);
                        pjsua_msg_data msgData = new pjsua_msg_data();
                        pj_pool_t pool = pjsua.pool_create("call_tmp", 512L, 512L);
                        pjsua.msg_data_init(msgData);
                        pjsua.sipphone_init_acc_msg_data(pool, SipAccountConfig.getInstance().pjsuaAccountId, msgData);
                        result = pjsua.call_update2(i, callSetting, msgData);
                    }
                    return result;
                }
                return -1;
            }
        };
        getExecutor().submit(blockingTask);
        return (Integer) blockingTask.awaitResult();
    }

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public VoipService getService() {
            return VoipService.this;
        }
    }
}
