/*
 * Runs one in-call screen for the SIP softphone. It either places an outgoing call from the intent
 * extras after a 1.5 s delay or takes over an incoming session, then keeps the UI in step with
 * that call until it ends. Service broadcasts reach callReceiver, which posts SipCallEvents on the
 * EventBus; onEventMainThread handles them, and updateCallUi reads this screen's sessions from
 * CallRegistry by callScreenId and calls endCall once nothing active remains. User input from
 * CallControls, hardware keys and the dialpad goes through onCallAction, which sends commands to
 * the VoipService bound in onStart. Video follows each session's video direction through
 * VideoDirectionTask and the videoPermission and videoState fields.
 */
package com.bribevik.sip.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevik.sip.event.SecurityAuthListenerEvent;
import com.bribevik.sip.gui.widget.VideoSurfaceView;
import com.bribevik.sip.gui.widget.dialpad.DialpadView;
import com.bribevik.sip.gui.widget.glowpad.GlowPadView;
import com.bribevik.sipstack.events.CameraEvent;
import com.bribevik.sipstack.events.SipCallEvent;
import com.bribevik.sipstack.service.VoipService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.vtr.softphone.R;

import org.pjsip.PjCameraGlobals;
import org.pjsip.pjsua.pjmedia_dir;

import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.AsyncTaskExecutor;
import unnamed.BaseActivity2;
import unnamed.CallActionListener;
import unnamed.CallControls;
import unnamed.CallData;
import unnamed.CallLogTask;
import unnamed.CallRegistry;
import unnamed.CallerInfo;
import unnamed.CameraCapabilities;
import unnamed.ContactStore;
import unnamed.CrashHandler;
import unnamed.DeviceUtils;
import unnamed.Dialog2;
import unnamed.DialogAction;
import unnamed.DialpadFragment;
import unnamed.EventBus;
import unnamed.IncomingVideoCallDialog;
import unnamed.Logger;
import unnamed.MergeCallDialog;
import unnamed.MissedCallNotifier;
import unnamed.NotificationAction;
import unnamed.NotificationHelper;
import unnamed.NumberFormatter;
import unnamed.OngoingCallNotification;
import unnamed.PresenceManager;
import unnamed.ProximityLock;
import unnamed.RequestCode;
import unnamed.SimpleMessageDialog;
import unnamed.SipAddressUtils;
import unnamed.SipCallAudio;
import unnamed.UiUtils;
import unnamed.ActivityHelper;
import unnamed.ValueChecks;

/**
 * Implements CallActionListener so that CallControls and the permission and merge paths can report
 * actions back through onCallAction; it is also the click listener for the dialpad keys and the
 * dialpad FAB.
 */
public class CallScreenActivity extends BaseActivity2 implements View.OnClickListener, CallActionListener {
    /**
     * Durations in milliseconds, starting with a zero wait, handed to NotificationHelper when the
     * incoming video request dialog appears in askVideoPermission.
     */
    private static final long[] vibratePattern = new long[]{0L, 400L, 250L, 400L};

    /**
     * Group id under which CallRegistry files this screen's calls. Every registry query here
     * filters by it, and CALL_CHANGED broadcasts for calls filed under another group are ignored.
     * The value is taken per activity instance, so a recreated screen gets its own value.
     */
    private final int callScreenId = this.hashCode();
    /**
     * Turns service broadcasts into SipCallEvents so that the real handling runs in
     * onEventMainThread on the main thread; the intent action chooses the event type, and
     * auto-reject actions are handled here directly.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while callStarted is false. For a call this screen
            // places, that lasts until placeCall() sets it true.
            if (callStarted) {
                switch (intent.getAction()) {
                    case "com.bribevik.sipstack.service.MEDIA_CHANGED":
                        // A media change carries no call data; its handler only re-reads the audio
                        // state from the service.
                        EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.MEDIA_STATUS_CHANGED).from(this));
                        return;
                    case "com.bribevik.sipstack.service.CALL_CHANGED":
                        CallData callData = intent.getParcelableExtra("com.bribevik.sipstack.call_info");
                        // A call change is forwarded only when the registry files that call under
                        // this screen's group, so two open call screens do not react to each
                        // other's calls. A missing call_info extra drops the broadcast.
                        if (callData != null && CallRegistry.getInstance().getGroupId(callData.callId) == callScreenId) {
                            EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_STATUS_CHANGED, callData).from(this));
                            return;
                        }
                        return;
                    case "com.bribevik.sipstack.service.SHOW_SAS":
                        CallData callData2 = intent.getParcelableExtra("com.bribevik.sipstack.call_info");
                        // The SAS event is posted even when the extra is missing; the
                        // ZRTP_SHOW_SAS handler then skips the dialog because its data is null.
                        EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.ZRTP_SHOW_SAS, callData2).from(this));
                        return;
                    // Both auto-reject actions share one path: log the caller as missed and write
                    // a call-log entry. Nothing is posted to the UI. They arrive through
                    // rejectReceiver.
                    case "com.bribevik.sipstack.call_rejected_too_many_ongoing_calls":
                    case "com.bribevik.sipstack.action_call_rejected_ongoing_video":
                        Logger.logInfo(CallScreenActivity.class, "Call auto rejected");
                        CallData callData3 = intent.getParcelableExtra("com.bribevik.sipstack.call_info");
                        if (callData3 != null) {
                            // The caller is resolved from the remote URI; when lookup returns
                            // null, neither the missed-call notice nor the log entry is written.
                            CallerInfo callerInfo = CallerInfo.lookup(context, callData3.remoteUri);
                            if (callerInfo != null) {
                                AsyncTaskExecutor.executeOnThreadPool(new MissedCallNotifier(callerInfo, (byte) 0), new Void[0]);
                                AsyncTaskExecutor.executeOnThreadPool(new CallLogTask(callerInfo), new Void[0]);
                                return;
                            }
                            return;
                        }
                        return;
                    case "com.bribevik.sipstack.call_transfer_started":
                        // -1 is logged when the intent carries no call id extra.
                        Logger.logInfo(CallScreenActivity.class, "Call transfer started, callId: %d", intent.getIntExtra("com.bribevik.sipstack.call_transfer_started_call_id", -1));
                        return;
                    case "com.bribevik.sipstack.call_transfer_result":
                        Logger.logInfo(CallScreenActivity.class, "Call transfer finished, ending call on our side");
                        // Once a transfer reports its result, this side hangs up through the same
                        // CALL_END path the user triggers, which also sets endedByUser so no error
                        // text is shown.
                        onCallAction(CallActionListener.CallAction.CALL_END);
                        return;
                    default:
                }
            }
        }
    };

    /**
     * An auto-rejected call is sent as an ordered broadcast to every open call screen: the first
     * screen logs it and stops the broadcast there, so the call is logged once.
     */
    private final BroadcastReceiver rejectReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (callStarted) {
                callReceiver.onReceive(context, intent);
                // abortBroadcast only takes effect on ordered broadcasts. A screen whose
                // callStarted is false skips the whole block, so the broadcast passes on to the
                // next receiver.
                abortBroadcast();
            }
        }
    };

    /**
     * The tone generator is created here and released in onStop, following the visible lifetime.
     * The service is bound with BIND_AUTO_CREATE on each start. serviceBound only turns true in
     * onServiceConnected, so until then placeCall and the other service wrappers do nothing.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.dialpadView.createToneGenerator();
        try {
            this.bindService(new Intent(this, VoipService.class), this.serviceConnection, BIND_AUTO_CREATE);
        } catch (SecurityException securityException) {
            Logger.logErrorDetailed(this, securityException, "Can't bind Service");
        }
    }

    private ProximityLock proximityLock;
    private GlowPadView lockScreenOverlay;
    @Override
    @SuppressLint({"InvalidWakeLockTag"})
    public void onCreate(Bundle savedInstanceState) {
        // The account manager is prepared and marked inactive before the layout is set; the same
        // two calls run again just before an outgoing call is dialed.
        AccountManager2.prepare();
        AccountManager2.setActive(false);
        this.setContentView(R.layout.activity_in_call_main);
        super.onCreate(savedInstanceState);
        // With no network, or with calls over mobile data disallowed while on it, the screen closes
        // at once.
        // No call is placed or registered.
        if (!DeviceUtils.isNetworkConnected(this)) {
            Toast.makeText(this.getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        if (!AppConfig.getInstance().isUseGsmDataCallOption()) {
            Toast.makeText(this.getApplicationContext(), R.string.network_message_gsm_data_unallowed, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // Posts the FIRST stage of the security-auth flow; endCall posts the SECOND stage once the
        // call is over.
        EventBus.getDefault().post(new SecurityAuthListenerEvent(SecurityAuthListenerEvent.AuthState.FIRST).from(this));

        // The microphone is requested at once, while the camera is only checked here. The camera
        // request is put off until an outgoing video call is about to be dialed or video is
        // started. Results of any request shown arrive in onRequestPermissionsResult.
        this.microphonePermissionGranted = this.requestMicrophonePermission();
        this.cameraPermissionGranted = this.hasCameraPermission();

        // Marks presence as available for the call; onDestroy sets it back to unavailable only
        // when the registry reports no active calls left.
        if (PresenceManager.getInstance() != null) {
            PresenceManager.getInstance().setAvailable(true);
        }

        this.lockScreenOverlay = this.findViewById(R.id.lockScreenOverlay);
        GlowPadView incomingCallOverlay = this.findViewById(R.id.incomingCallOverlay);
        // CallControls owns the on-screen call controls and reports actions back through
        // callListener; the incoming-call glow pad is handed to it.
        this.callUi = new CallControls(this);
        this.callUi.callListener = this;
        this.callUi.setGlowPad(incomingCallOverlay);
        // incomingSession still holds its field default (false) here, so ignoreIncoming is true at
        // this point until the incoming-session branch below sets it again.
        this.callUi.ignoreIncoming = !this.incomingSession;
        this.dialpadFab = this.findViewById(R.id.fab_in_call_dialpad);
        this.dialpadFab.setOnClickListener(this);
        this.dialpadContainer = this.findViewById(R.id.dialpad_container);
        this.dialpadView = this.findViewById(R.id.dialpad_view);
        // The pad is set up for in-call use: digits cannot be edited, the voicemail button is
        // hidden, and key presses come to onClick, which turns them into DTMF tones.
        this.dialpadView.setCanDigitsBeEdited(false);
        this.dialpadView.setShowVoicemailButton(false);
        this.dialpadView.setOnClickListener(this);
        this.dialpadView.setIsInCall(true);
        this.videoContainer = this.findViewById(R.id.videoSurfaceContainer);
        this.incomingVideoView = this.findViewById(R.id.videoSurfaceIncoming);
        this.outgoingVideoView = this.findViewById(R.id.videoSurfaceOutgoing);
        Bundle bundle = this.getIntent().getExtras();

        // With no extras at all, neither branch runs: incomingSession stays false and callStarted
        // keeps its default of true.
        if (bundle != null) {
            // An extra number means this screen places the call (incomingSession false);
            // otherwise an incoming session is passed in the extras (incomingSession true).
            if (ValueChecks.hasText(bundle.getString("extra_number_outgoing_call"))) {
                this.incomingSession = false;
                this.callStarted = false;
                String sipAddress = null;
                this.numberToCall = bundle.getString("extra_number_outgoing_call", null);
                this.displayNumber = bundle.getString("extra_display_number_outgoing_call", null);
                this.contactName = bundle.getString("extra_name_outgoing_call", null);
                this.outgoingVideoCall = bundle.getBoolean("extra_outgoing_video_call", false);
                // -1 stands for no contact and is passed on to the contact lookup and the
                // ongoing-call notification.
                int contactId = bundle.getInt("extra_name_contact_id", -1);
                if (this.outgoingVideoCall) {
                    // An outgoing video call counts as accepted from the start, so
                    // VideoDirectionTask shows video without asking once the call reports a video
                    // direction.
                    this.videoPermission = VideoPermission.ACCEPTED;
                }

                Logger.logInfo(this, "Intent numberToCall: %s, numberToDisplay: %s, nameToDisplay: %s, contactId: %d", this.numberToCall, this.displayNumber, this.contactName, contactId);
                if (this.displayNumber == null) {
                    // Without a separate display number, the number being dialed is shown.
                    this.displayNumber = this.numberToCall;
                }

                String formatted = this.displayNumber;
                // The display text is formatted only in phone-dialpad number mode and only when it
                // has text; in any other case it is kept as given.
                formatted = ValueChecks.hasText(formatted) && AppConfig.getInstance().isPhoneDialpadNumberType()
                        ? NumberFormatter.format(formatted) : formatted;
                this.displayNumber = formatted;
                // numberToCall is converted only after the display text was taken from it, so the
                // screen shows the typed or formatted form while dialing uses the output of
                // toDialNumber.
                this.numberToCall = toDialNumber(this.numberToCall);
                this.callUi.setDestinationInfo(this.contactName, this.displayNumber, ContactStore.getInstance().getContact(contactId), true);
                String number = this.numberToCall;
                // sipAddress comes from the first SipAddressUtils test that matches, in this
                // order, and stays null when none matches. It only feeds the log line below; the
                // call itself is placed with numberToCall.
                if (SipAddressUtils.isValidBareSipUri(number)) {
                    sipAddress = number;
                } else if (SipAddressUtils.isValidNumber(number)) {
                    sipAddress = SipAddressUtils.getSipAddressFromNumber(number);
                } else if (SipAddressUtils.isPlainNumber(number)) {
                    sipAddress = SipAddressUtils.appendSipServer(number);
                } else if (SipAddressUtils.isValidSipAddress(number)) {
                    sipAddress = SipAddressUtils.getSipAddress(number);
                } else if (SipAddressUtils.isValidSipUri(number)) {
                    sipAddress = SipAddressUtils.stripSipScheme(number);
                }

                if (ValueChecks.hasText(this.callUi.primaryInfoOneText.getText())) {
                    // The ongoing-call notification uses the primary text that setDestinationInfo
                    // just filled in, and is skipped when that text is empty.
                    AsyncTaskExecutor.executeOnThreadPool(new OngoingCallNotification(this.callUi.primaryInfoOneText.getText().toString(), contactId), new Void[0]);
                }

                Logger.logInfo(this, "Formatted numberToCall: %s, numberToDisplay: %s, sipAddress: %s", this.numberToCall, this.displayNumber, sipAddress);
                // Dialing waits 1.5 s; onTick does nothing. onBackPressed and onDestroy cancel
                // this timer, so no call is placed after the user has left the screen.
                this.connectDelayTimer = (new CountDownTimer(1500L, 1000L) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        AccountManager2.prepare();
                        AccountManager2.setActive(false);
                        // Without microphone permission nothing is dialed here; the permission
                        // result handler places the call instead. A video call without camera
                        // permission first asks for the camera, and the call is placed from that
                        // result. placeCall returns false when the service is not bound yet, and
                        // the screen then closes.
                        if (CallScreenActivity.this.microphonePermissionGranted) {
                            if (CallScreenActivity.this.outgoingVideoCall && !CallScreenActivity.this.cameraPermissionGranted) {
                                CallScreenActivity.this.requestCameraPermission();
                            } else {
                                if (!CallScreenActivity.this.placeCall(CallScreenActivity.this.numberToCall, CallScreenActivity.this.outgoingVideoCall)) {
                                    CallScreenActivity.this.finish();
                                }
                            }
                        }
                    }
                }).start();
            } else {
                this.incomingSession = true;
                // ignoreIncoming is worked out again now that incomingSession is true.
                this.callUi.ignoreIncoming = !this.incomingSession;
                if (!AppConfig.getInstance().getBooleanById(R.bool.enable_security_incoming_call)) {
                    // When the incoming-call security option is off, the check counts as already
                    // passed.
                    this.securityCheckPassed = true;
                }

                CallData callData = bundle.getParcelable("com.bribevik.sipstack.call_info");
                if (callData != null) {
                    AccountManager2.prepare();
                    this.startedByPush = AccountManager2.getNotificationAction() == NotificationAction.INCOMING_CALL;
                    // The session is filed provisionally under this screen's group by its SIP
                    // address, so group-filtered lookups can find it. startedByPush records
                    // whether the pending notification action was an incoming call.
                    CallRegistry.getInstance().addProvisional(this.callScreenId, callData.sipAddress);
                    Logger.logInfo(this, "Received incoming call session from: %s, is triggered by push: %b", callData.sipAddress, this.startedByPush);
                }
            }
        }
        // These window flags let the call screen appear over the lock screen, turn the display on
        // and keep it on, and ignore touches from a cheek pressed against the display.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
        if (this.powerManager != null) {
            // Partial wake lock that also wakes the device, held in updateCallUi during call
            // states 1 to 5. It is not reference-counted, so one release frees it however many
            // times acquire ran.
            this.incomingWakeLock = this.powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "net.example.softphone.onIncomingCall");
            this.incomingWakeLock.setReferenceCounted(false);
        }

        // Asks for key events so that onKeyDown can handle the call, end-call, volume and search
        // keys.
        this.takeKeyEvents(true);
        // The actions share one receiver, the auto-rejects one of their own. onDestroy unregisters
        // each once for all of its actions.
        this.registerCallReceiver("com.bribevik.sipstack.service.CALL_CHANGED");
        this.registerCallReceiver("com.bribevik.sipstack.service.MEDIA_CHANGED");
        this.registerCallReceiver("com.bribevik.sipstack.service.SHOW_SAS");
        this.registerCallReceiver("com.bribevik.sipstack.call_transfer_result");
        this.registerCallReceiver("com.bribevik.sipstack.call_transfer_started");
        this.registerCallReceiver(this.rejectReceiver, "com.bribevik.sipstack.action_call_rejected_ongoing_video");
        this.registerCallReceiver(this.rejectReceiver, "com.bribevik.sipstack.call_rejected_too_many_ongoing_calls");
        // The proximity lock starts ACTIVE, and its state then follows call progress, mute and
        // pause. A ProximityReleaseHandler is added to the crash handler so that an uncaught
        // exception releases the lock; onDestroy restores the crash handler's defaultHandler.
        this.proximityLock = new ProximityLock(this, this.lockScreenOverlay);
        this.crashHandler = new CrashHandler();
        this.crashHandler.addHandler(new ProximityReleaseHandler(this.proximityLock));
        this.proximityLock.setState(ProximityLock.State.ACTIVE);
        // Prepares the camera preview only if video is enabled in settings and camera permission
        // is already held.
        this.startVideoPreview();

        this.autoDetectSpeaker = AppSettings.getInstance().getBoolean("auto_detect_speaker").booleanValue();
        if (this.endCallTimer == null) {
            // endCall schedules EndCallTask on this timer for delayed closes; it runs on the
            // timer's own thread, and onDestroy cancels it.
            this.endCallTimer = new Timer("EndCallTimer");
        }
    }

    private void registerCallReceiver(String action) {
        // Short form that registers the shared callReceiver for a single action.
        this.registerCallReceiver(this.callReceiver, action);
    }

    private void registerCallReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the export flag is available, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app. Each call registers the same receiver again with a new
        // single-action filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Timer task that closes the screen once the delay given to endCall has run out; it is
     * scheduled only from endCall.
     */
    final class EndCallTask extends TimerTask {
        private EndCallTask() {
        }

        @Override
        public final void run() {
            CallScreenActivity.this.finishCall();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.dialpadView.initForActivity(this);
        // Closes the screen if the call had been started but the registry no longer holds any
        // entry of this group, for example because the call ended while the screen was in the
        // background.
        if (this.callStarted && CallRegistry.getInstance().countMatchingAll(this.callScreenId, null, null) <= 0) {
            this.finish();
        }
        int match = 0;
        // inProgress is set when answering a call put other confirmed calls on hold. On resume, if
        // any confirmed call of this group is held by either side, the flag is cleared and
        // CALL_UNHOLD resumes the calls. match works as a boolean and turns to 1 at the first held
        // call found.
        if (CallRegistry.getInstance().inProgress.get()) {
            List<CallData> sessions = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, Arrays.asList(CallRegistry.CallFilter.IS_CONFIRMED), null);
            if (ValueChecks.hasListItems(sessions)) {
                for (CallData sipCallSession : sessions) {
                    if (sipCallSession.isLocalHold() || sipCallSession.isRemoteHold()) {
                        match = 1;
                        break;
                    }
                }
            }

            if (match != 0) {
                Logger.logInfo(this, "Call unhold on resumed calls that were put on auto hold");
                CallRegistry.getInstance().setInProgress(false);
                this.onCallAction(CallAction.CALL_UNHOLD);
            }
        }

        // Posts a status change without call data, so the handler redraws from the registry
        // without touching callId or progressReceived.
        EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_STATUS_CHANGED).from(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        this.dialpadView.pauseDialpad();
        // While the screen is paused, the proximity lock waits in WAITING.
        this.proximityLock.setState(ProximityLock.State.WAITING);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.dialpadView.releaseToneGenerator();
    }

    @Override
    public void onDestroy() {
        // Teardown order: unbind the service, stop both timers, release both wake locks,
        // unregister the receivers, restore the uncaught-exception handler, clear presence, cancel
        // the notification and remove the preview. Each step checks for null or catches, because
        // onCreate may have returned early after the network checks, before receivers, locks or
        // timers existed.
        try {
            if (this.serviceBound) {
                this.unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
        } catch (Exception unableToUnbindService) {
            Logger.logWarnDetailed(this, unableToUnbindService, "Unable to unbind Service");
        }

        if (this.endCallTimer != null) {
            this.endCallTimer.cancel();
            this.endCallTimer.purge();
            this.endCallTimer = null;
        }

        if (this.connectDelayTimer != null) {
            this.connectDelayTimer.cancel();
            this.connectDelayTimer = null;
        }

        if (this.incomingWakeLock != null && this.incomingWakeLock.isHeld()) {
            this.incomingWakeLock.release();
        }

        if (this.videoWakeLock != null && this.videoWakeLock.isHeld()) {
            this.videoWakeLock.release();
        }

        try {
            // One unregister per receiver covers every filter it was registered with.
            this.unregisterReceiver(this.callReceiver);
            this.unregisterReceiver(this.rejectReceiver);
        } catch (Exception unableToUnregisterBroadcastReceiver) {
            Logger.logErrorDetailed(this, unableToUnregisterBroadcastReceiver, "Can't unregister BroadcastReceiver");
        }

        try {
            if (this.crashHandler != null) {
                // Puts back the handler that CrashHandler recorded as the previous default.
                Thread.setDefaultUncaughtExceptionHandler(this.crashHandler.defaultHandler);
            }
        } catch (Exception unableToUnregisterUncaughtExceptionHandler) {
            Logger.logErrorDetailed(this, unableToUnregisterUncaughtExceptionHandler, "Can't unregister UncaughtExceptionHandler");
        }

        if (PresenceManager.getInstance() != null && CallRegistry.getInstance().countActive() == 0) {
            PresenceManager.getInstance().setAvailable(false);
        }

        NotificationHelper.cancelOngoingCallNotification(this);
        this.removeVideoPreview();
        this.voipService = null;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only stores the new intent. Extras are read only in onCreate, so a new intent does not
        // start another call here.
        this.setIntent(intent);
        Logger.logDebug(this, "New intent is launched");
        super.onNewIntent(intent);
    }

    private void initViews() {
        this.lockScreenOverlay = this.findViewById(R.id.lockScreenOverlay);
        GlowPadView incomingCallOverlay = this.findViewById(R.id.incomingCallOverlay);
        this.callUi = new CallControls(this);
        this.callUi.callListener = this;
        this.callUi.setGlowPad(incomingCallOverlay);
        this.callUi.ignoreIncoming = !this.incomingSession;
        this.dialpadFab = this.findViewById(R.id.fab_in_call_dialpad);
        this.dialpadFab.setOnClickListener(this);
        this.dialpadContainer = this.findViewById(R.id.dialpad_container);
        this.dialpadView = this.findViewById(R.id.dialpad_view);
        this.dialpadView.setCanDigitsBeEdited(false);
        this.dialpadView.setShowVoicemailButton(false);
        this.dialpadView.setOnClickListener(this);
        this.dialpadView.setIsInCall(true);
        this.videoContainer = this.findViewById(R.id.videoSurfaceContainer);
        this.incomingVideoView = this.findViewById(R.id.videoSurfaceIncoming);
        this.outgoingVideoView = this.findViewById(R.id.videoSurfaceOutgoing);
    }

    private boolean hasCameraPermission() {
        return ActivityHelper.hasPermission(this, "android.permission.CAMERA");
    }

    /**
     * Stores the result in cameraPermissionGranted and returns it; callers treat false as waiting
     * for onRequestPermissionsResult.
     */
    private boolean requestCameraPermission() {
        this.cameraPermissionGranted = ActivityHelper.checkAndRequestPermission(this, "android.permission.CAMERA", RequestCode.ASK_CAMERA_PERMISSION);
        return this.cameraPermissionGranted;
    }

    /**
     * Like the camera check: the stored flag also becomes the return value, and false means the
     * outcome comes later from onRequestPermissionsResult.
     */
    private boolean requestMicrophonePermission() {
        this.microphonePermissionGranted = ActivityHelper.checkAndRequestPermission(this, android.Manifest.permission.RECORD_AUDIO, RequestCode.ASK_MICROPHONE_PERMISSION);
        return this.microphonePermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is mapped back to RequestCode by ordinal. An empty grantResults, which the
        // platform gives when the request was interrupted, counts as denied.
        RequestCode request = RequestCode.fromOrdinal(requestCode);
        boolean permissionsGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Logger.logInfo(this, "onRequestPermissionsResult: %s, permissionGranted: %b", request, permissionsGranted);
        switch (request) {
            case ASK_CAMERA_PERMISSION:
                this.cameraPermissionGranted = permissionsGranted;
                if (permissionsGranted) {
                    Toast.makeText(this, this.getString(R.string.toast_permission_camera_granted), Toast.LENGTH_LONG).show();
                    // With the camera granted, a pending outgoing video call that is not yet
                    // started is placed now. In any other state pendingVideoStart is set, so the
                    // next CAMERA_HAL_DELETED camera event sends VIDEO_START.
                    if (!this.incomingSession && !this.callStarted && this.outgoingVideoCall) {
                        if (!this.placeCall(this.numberToCall, true)) {
                            this.finish();
                        }
                    } else {
                        this.pendingVideoStart = true;
                    }

                    CameraCapabilities.getInstance().refreshCameraDevices();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                    Dialog2 dialog = new SimpleMessageDialog(this, R.string.dialog_ask_camera_permission_text).getDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                break;
            case ASK_MICROPHONE_PERMISSION:
                if (permissionsGranted) {
                    Toast.makeText(this, this.getString(R.string.toast_permission_microphone_granted), Toast.LENGTH_LONG).show();
                    // Granting the microphone resumes the outgoing flow that the delay timer left
                    // out: first the camera request for a video call, otherwise placeCall. An
                    // incoming session or an already started call needs nothing more here.
                    if (!this.incomingSession && !this.callStarted) {
                        if (this.outgoingVideoCall && !this.cameraPermissionGranted) {
                            this.requestCameraPermission();
                        } else {
                            if (!this.placeCall(this.numberToCall, this.outgoingVideoCall)) {
                                this.finish();
                            }
                        }
                    }
                } else {
                    Dialog2 dialog = new SimpleMessageDialog(this, R.string.dialog_ask_micro_permission_text).getDialog();
                    if (dialog != null) {
                        // Dismissing the denial dialog declines an incoming call (incomingSession
                        // true), or simply closes the screen for a call not yet placed.
                        dialog.setOnCancelListener(dialogInterface -> {
                            if (this.incomingSession) {
                                this.onCallAction(CallAction.CALL_DECLINE);
                            } else {
                                this.finish();
                            }
                        });
                        dialog.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean microphonePermissionGranted;
    private boolean cameraPermissionGranted;
    private boolean securityCheckPassed;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is the CallMode ordinal used when DialpadActivity was started. Anything
        // other than RESULT_OK with extras counts as cancelled, and a cancelled transfer unholds
        // the call, because CALL_TRANSFER put it on hold before opening the dialpad.
        DialpadFragment.CallMode callMode = DialpadFragment.CallMode.fromIndex(requestCode);
        Logger.logInfo(this, "Activity Result requestCode: %s", callMode);
        if (data == null || data.getExtras() == null || resultCode != Activity.RESULT_OK) {
            Logger.logError(this, "No result returned or cancelled by user! resultCode: %d", resultCode);
            if (callMode == DialpadFragment.CallMode.CALL_TRANSFER) {
                Logger.logError(this, "Unholding call because transfer was cancelled!");
                this.onCallAction(CallAction.CALL_UNHOLD);
            }

        } else {
            Bundle bundle = data.getExtras();
            switch (callMode) {
                case CALL_START_EXTERNAL:
                    bundle.getString("CALL_START_RESULT");
                    break;
                case CALL_TRANSFER:
                    String transferResult = bundle.getString("CALL_TRANSFER_RESULT");
                    if (ValueChecks.hasText(transferResult)) {
                        // The target goes through toDialNumber, and only the first active session
                        // of this group is transferred. A transfer request that is sent returns at
                        // once; the unhold below runs when the target is empty, no session or
                        // service is there, or the remote call throws.
                        String destination = toDialNumber(transferResult);
                        List<CallData> activeSessions = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, Collections.singletonList(CallRegistry.CallFilter.IS_ACTIVE), null);
                        if (ValueChecks.hasListItems(activeSessions)) {
                            CallData activeCall = activeSessions.get(0);
                            if (activeCall != null && activeCall.callId != -1) {
                                try {
                                    if (this.serviceBound && this.voipService != null) {
                                        Logger.logInfo(this, "Transferring call with destination: %s", destination);
                                        this.voipService.transfer(activeCall.callId, destination);
                                        return;
                                    }
                                } catch (RemoteException transferException) {
                                    Logger.logErrorDetailed(this, transferException, "Can't Transfer Call");
                                }
                            }
                        }
                    }

                    Logger.logError(this, "Unholding call because transfer has failed!");
                    this.onCallAction(CallAction.CALL_UNHOLD);
                    break;
                case CALL_ADD:
                    String addResult = bundle.getString("CALL_ADD_RESULT");
                    if (ValueChecks.hasText(addResult)) {
                        // The added call is audio-only and filed under this same group. The
                        // placeCall result is not checked, so the screen stays open if it fails.
                        this.placeCall(toDialNumber(addResult), false);
                    }
                    break;
                default:
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onSecurityCheckResult(boolean passed) {
        if (!passed) {
            this.onCallAction(CallAction.CALL_DECLINE);
        }
    }

    private void startVideoPreview() {
        // The preview is set up only while PjCameraGlobals is not yet initialised. Its height is
        // the configured dp size in pixels, and its width comes from scaleProportion of the camera
        // size and that height. The camera's height and width are swapped, so a capability of
        // width 640 and height 480 enters as camWidth 480 and camHeight 640.
        if (AppSettings.getInstance().isUseVideo() && this.cameraPermissionGranted) {
            try {
                if (!PjCameraGlobals.getInstance().isInit()) {
                    Logger.logInfo(this, "Adding Video Preview...");
                    int camWidth = CameraCapabilities.getInstance().height;
                    int camHeight = CameraCapabilities.getInstance().width;
                    int windowDimension = UiUtils.dpToPixels(AppSettings.getInstance().getInt("vid_preview_window_dimension"), this);
                    ViewGroup.LayoutParams layoutParams = this.outgoingVideoView.getLayoutParams();
                    layoutParams.height = windowDimension;
                    layoutParams.width = UiUtils.scaleProportion(UiUtils.dpToPixels(camWidth, this), UiUtils.dpToPixels(camHeight, this), windowDimension);
                    this.outgoingVideoView.setLayoutParams(layoutParams);
                    // The default camera id from settings becomes cameraId, which switchCamera
                    // later flips between 0 and 1.
                    this.cameraId = AppSettings.getInstance().getInt("vid_default_camera_id");
                    PjCameraGlobals.getInstance().setSurfaceView(this.outgoingVideoView);
                    PjCameraGlobals.getInstance().setCameraId(this.cameraId);
                }
            } catch (Exception videoException) {
                videoException.printStackTrace();
            }

            // The bright-screen video wake lock is made once and is not reference-counted;
            // VideoDirectionTask holds it while video is shown, and removeVideoPreview and
            // onDestroy release it.
            if (this.videoWakeLock == null) {
                this.videoWakeLock = this.powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "net.example.softphone:VideoCall");
                this.videoWakeLock.setReferenceCounted(false);
            }
        }
    }

    /**
     * Stops the camera if it runs, clears the camera globals, hides the video area and releases
     * the video wake lock; it is called from onDestroy.
     */
    private void removeVideoPreview() {
        Logger.logInfo(this, "Removing Video Preview...");
        if (PjCameraGlobals.getInstance().isRunning()) {
            PjCameraGlobals.getInstance().stopCamera();
        }

        PjCameraGlobals.getInstance().clear();
        if (this.videoContainer != null) {
            this.videoContainer.setVisibility(View.GONE);
        }

        if (this.videoWakeLock != null && this.videoWakeLock.isHeld()) {
            this.videoWakeLock.release();
        }
    }

    /**
     * Takes the incoming wake lock only if it exists and is not held yet; endCall and onDestroy
     * release it.
     */
    private void acquireWakeLock() {
        if (this.incomingWakeLock != null && !this.incomingWakeLock.isHeld()) {
            this.incomingWakeLock.acquire();
        }
    }

    private SipCallAudio sipCallAudio;

    private void updateAudioState() {
        try {
            if (this.serviceBound && this.voipService != null) {
                SipCallAudio callAudio = VoipService.getCallAudio();
                // The indicators are redrawn only when the new audio state is not equal to the
                // last one applied, so repeated MEDIA_CHANGED broadcasts with the same state cause
                // no UI work.
                if (!callAudio.equals(this.sipCallAudio)) {
                    Logger.logDebug(this, "SipCallAudio update ...");
                    this.sipCallAudio = callAudio;
                    this.callUi.applyIndicatorState(this.sipCallAudio);
                }
            }
        } catch (RemoteException sipCallAudioException) {
            Logger.logErrorDetailed(this, sipCallAudioException, "Can't update SipCallAudio");
        }
    }

    @Override
    public void onBackPressed() {
        // Before the call has started, back cancels the pending dial and leaves normally. With the
        // dialpad open it only hides the pad.
        if (!this.callStarted) {
            if (this.connectDelayTimer != null) {
                this.connectDelayTimer.cancel();
            }
            super.onBackPressed();
        } else if (this.dialpadView != null && this.dialpadView.isShown()) {
            this.onCallAction(CallActionListener.CallAction.DIALPAD_OFF);
        } else {
            Logger.logError(this, "onBackPressed");
            // Back runs the same decline or hang-up logic as the end-call key.
            this.onKeyDown(KeyEvent.KEYCODE_ENDCALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // The call key answers only while a call is ringing in.
            case KeyEvent.KEYCODE_CALL:
                if (this.callUi.isIncomingState()) {
                    this.onCallAction(CallActionListener.CallAction.CALL_ACCEPT);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ENDCALL:
                Logger.logDebug(this, "KEYCODE_ENDCALL");
                if (this.callUi.isIncomingState()) {
                    this.onCallAction(CallActionListener.CallAction.CALL_DECLINE);
                    return true;
                }
                // With no ringing call, end-call hangs up only when CallControls reports uiState
                // 1; in any other state the key falls through to the default handling.
                if (this.callUi.uiState == 1) {
                    this.onCallAction(CallActionListener.CallAction.CALL_END);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.logDebug(this, "onKeyDown: Volume button pressed");
                List<CallData> callSessions = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, Arrays.asList(CallRegistry.CallFilter.IS_ACTIVE), null);
                if (ValueChecks.hasListItems(callSessions)) {
                    for (CallData sipCallSession : callSessions) {
                        if (sipCallSession != null && this.serviceBound && this.voipService != null) {
                            // Volume down gives -1 and volume up +1. The step goes to every
                            // active session in this group.
                            int volumeDir = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 1;

                            try {
                                this.voipService.adjustVolume(sipCallSession, volumeDir);
                            } catch (RemoteException remoteException) {
                                Logger.logErrorDetailed(this, remoteException, "Can't adjust volume");
                            }
                        }
                    }
                }

                // The volume keys are consumed even with no active session, so they never reach
                // the default handling while this screen has focus.
                return true;
            // The search key is swallowed so search cannot open over the call screen.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the service reference: serviceBound is set on connect and cleared on disconnect, and
     * onDestroy unbinds only while it is true.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be VoipService's LocalBinder, which works only for a
            // service in the same process.
            voipService = ((VoipService.LocalBinder) service).getService();
            CallScreenActivity.this.serviceBound = true;
            // If no SIP account exists yet, the configuration is reloaded and the SIP stack
            // restarted on the service.
            if (!AppConfig.getInstance().isAccountCreated()) {
                Logger.logWarn(this, "SIP Account NOT existing");
                AppConfig.getInstance().reload();

                try {
                    if (serviceBound && voipService != null) {
                        voipService.restartSipStack();
                    }
                } catch (Exception exception) {
                    Logger.logErrorDetailed(this, exception, "Can't restart SIP stack");
                }
            }

            // For a call already under way, status and media events are posted again so the UI
            // catches up with anything broadcast before the binding; these posts carry no call
            // data.
            if (callStarted) {
                try {
                    EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_STATUS_CHANGED).from(this));
                    EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.MEDIA_STATUS_CHANGED).from(this));
                } catch (Exception exception2) {
                    Logger.logErrorDetailed(this, exception2, "Can't get calls");
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private String contactName;
    private String displayNumber;
    private String numberToCall;

    private void showDialpad(boolean show) {
        // Returns at once when the pad already matches the request, so repeated DIALPAD_ON or
        // DIALPAD_OFF actions do not replay animations.
        if (show == (this.dialpadContainer.getVisibility() == View.VISIBLE)) {
            return;
        }

        if (show) {
            // Showing reveals the container and animates the pad in, then shows the FAB 350 ms
            // later.
            this.dialpadContainer.setVisibility(View.VISIBLE);
            this.dialpadView.animateIn();
            (new Handler()).postDelayed(() -> {
                if (this.dialpadFab != null) {
                    this.dialpadFab.show();
                }
            }, 350L);
            return;
        }

        // Hiding waits until the FAB has finished hiding, animates the pad out and sets the
        // container INVISIBLE 350 ms after that. With a null FAB nothing is hidden.
        if (this.dialpadFab != null) {
            this.dialpadFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public final void onHidden(FloatingActionButton button) {
                    super.onHidden(button);
                    CallScreenActivity.this.dialpadView.animateOut();
                    (new Handler()).postDelayed(() -> CallScreenActivity.this.dialpadContainer.setVisibility(View.INVISIBLE), 350L);
                }
            });
        }

    }

    /**
     * Closes down the call UI: proximity lock to END_CALL, incoming wake lock released, dialpad
     * and controls hidden, this group dropped from the registry and the SECOND security-auth stage
     * posted. With timeToWait above zero the close waits on endCallTimer, for example 4000 ms so
     * an error text stays readable; otherwise, or once the timer is gone, the screen closes at
     * once.
     */
    private void endCall(int timeToWait) {
        Logger.logInfo(this, "Ending Call");
        this.proximityLock.setState(ProximityLock.State.END_CALL);
        if (this.incomingWakeLock != null && this.incomingWakeLock.isHeld()) {
            Logger.logDebug(this, "Releasing wake up lock");
            this.incomingWakeLock.release();
        }

        this.showDialpad(false);
        this.callUi.setCallControlVisible(false);
        CallRegistry.getInstance().removeByGroup(this.callScreenId);
        EventBus.getDefault().post(new SecurityAuthListenerEvent(SecurityAuthListenerEvent.AuthState.SECOND).from(this));
        if (this.endCallTimer != null && timeToWait > 0) {
            this.endCallTimer.schedule(new EndCallTask(), timeToWait);
        } else {
            this.finishCall();
        }

    }

    private void saveCallLog(CallData sipCallSession) {
        // Logs one ended session; nothing is written when the session is null or still active, or
        // when no caller can be resolved from its remote URI.
        if (sipCallSession != null && !sipCallSession.isActive()) {
            CallerInfo callerIdInfo = CallerInfo.lookup(this, sipCallSession.remoteUri);
            if (callerIdInfo == null) {
                Logger.logError(this, "Error: can't save call log because could not parse SIP address!");
            } else {
                // A missed-call notice goes out only for incoming sessions that were neither
                // answered nor declined, since CALL_ACCEPT and CALL_DECLINE clear shouldLogCall.
                if (shouldLogCall && this.incomingSession) {
                    AsyncTaskExecutor.executeOnThreadPool(new MissedCallNotifier(callerIdInfo), new Void[0]);
                }

                String callee;
                // For this screen's own outgoing call, whose id came from the first status event,
                // the log uses the number shown while dialing and clears displayNumber so that it
                // is used once. Any other session uses the caller info's number.
                if (!this.incomingSession && this.callId == sipCallSession.callId && ValueChecks.hasText(this.displayNumber)) {
                    callee = this.displayNumber;
                    this.displayNumber = null;
                } else {
                    callee = callerIdInfo.displayNumber;
                }

                if (ValueChecks.hasText(callee)) {
                    // The log keeps the call's length in seconds; startedAt is the wall-clock time
                    // of the answer, 0 for a call never answered.
                    int seconds = sipCallSession.startedAt > 0 ? (int) ((System.currentTimeMillis() - sipCallSession.startedAt) / 1000) : 0;
                    // With startedAt at 1,000,000 ms and the clock at 1,065,500 ms the entry gets
                    // 65 seconds, since integer division drops the fraction; the log task also
                    // takes the callLogState kept by CallControls.
                    AsyncTaskExecutor.executeOnThreadPool(new CallLogTask(this.callUi.callLogState, callerIdInfo, callee, seconds), new Void[0]);
                }

                // The registry entry is removed after logging, so later passes over the registry
                // no longer see this session.
                CallRegistry.getInstance().removeEntry(sipCallSession.callId);
            }
        } else {
            Logger.logError(this, "Error: can't save call log because SipCallSession is null or still active!");
        }

    }

    /**
     * Releases the proximity lock and ends the activity together with its task, which also removes
     * the screen from the recent-apps list.
     */
    private void finishCall() {
        if (this.proximityLock != null) {
            this.proximityLock.setState(ProximityLock.State.RELEASE);
        }

        this.finishAndRemoveTask();
    }

    private boolean pendingVideoStart;

    /**
     * After the camera layer reports CAMERA_HAL_DELETED, video devices are refreshed on the
     * service and the preview is built again; a video start deferred by the camera-permission
     * result runs now.
     */
    public void onEventMainThread(CameraEvent videoEvent) {
        switch (videoEvent.type) {
            case CAMERA_HAL_DELETED:
                this.refreshVideoDevices();
                this.startVideoPreview();
                if (this.pendingVideoStart) {
                    this.pendingVideoStart = false;
                    this.onCallAction(CallAction.VIDEO_START);
                }
                break;
            default:
                break;
        }
    }

    private void updateCallUi() {
        // callSessionsList holds every session of this group, while wereCalSession counts only the
        // active ones; that count decides whether an ended session closes the screen.
        List<CallData> callSessionsList = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, null, null);
        int wereCalSession = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, Collections.singletonList(CallRegistry.CallFilter.IS_ACTIVE), null).size();
        this.callUi.updateCalls(this.callScreenId, callSessionsList, wereCalSession);
        this.callUi.setUiMode();

        if (ValueChecks.isEmptyList(callSessionsList)) {
            Logger.logError(this, "Can't update UI because there are no callSessions");
        } else {
            boolean shouldCloseActivity = false;
            boolean shouldShowErrorToUser = false;
            Iterator<CallData> sipCallSession;
            if (ValueChecks.hasListItems(callSessionsList)) {
                sipCallSession = callSessionsList.iterator();
                while (sipCallSession.hasNext()) {
                    CallData sessionStruct = sipCallSession.next();
                    if (sessionStruct != null) {
                        switch (sessionStruct.state) {
                            // States 0 and 6 share the ended path: stop the camera for a connected
                            // session, write the log entry, and close the screen only once no
                            // active session of this group remains.
                            case 0:
                            case 6:
                                Logger.logInfo(this, "Call ended, last status code: %d", sessionStruct.lastStatusCode);
                                if (sessionStruct.isConnected() && PjCameraGlobals.getInstance().isRunning()) {
                                    PjCameraGlobals.getInstance().stopCamera();
                                }

                                saveCallLog(sessionStruct);
                                if (wereCalSession > 0) {
                                    Logger.logError(this, "We still have ongoing calls, will not end call yet!");
                                } else {
                                    // endedByUser is set by CALL_END, so a hang-up by the
                                    // user shows no error text.
                                    if (!this.endedByUser) {
                                        int statusCode = sessionStruct.lastStatusCode;
                                        // A last status code of 400 or more counts as a failure to
                                        // show, following SIP response classes: 486 / 100 = 4
                                        // shows the busy text, while 200 / 100 = 2 closes
                                        // silently.
                                        shouldShowErrorToUser = statusCode / 100 >= 4;

                                        if (shouldShowErrorToUser) {

                                            // Known codes map to fixed texts; any other failure
                                            // shows the general error text followed by the code,
                                            // for example the text plus " 503".
                                            switch (statusCode) {
                                                case 407:
                                                    this.callUi.setPrimaryName(this.getString(R.string.incallinfo_not_registered));
                                                    break;
                                                case 486:
                                                    this.callUi.setPrimaryName(this.getString(R.string.incallinfo_user_busy));
                                                    break;
                                                case 481:
                                                case 487:
                                                case 603:
                                                    this.callUi.setPrimaryName(this.getString(R.string.incallinfo_user_hung_up));
                                                    break;
                                                case 480:
                                                    this.callUi.setPrimaryName(this.getString(R.string.incallinfo_unavailable));
                                                    break;
                                                default:
                                                    this.callUi.setPrimaryName(this.getString(R.string.incallinfo_general_error) + " " + statusCode);
                                            }
                                        }
                                    }

                                    // The close is requested even after a hang-up by the user;
                                    // only the error text is skipped then.
                                    shouldCloseActivity = true;
                                }
                                break;
                            case 1:
                                // States 1 to 4 keep the proximity lock WAITING and hold the
                                // incoming wake lock.
                                this.proximityLock.setState(ProximityLock.State.WAITING);
                                this.acquireWakeLock();
                                break;
                            case 2:
                                this.proximityLock.setState(ProximityLock.State.WAITING);
                                this.acquireWakeLock();
                                break;
                            case 3:
                                this.proximityLock.setState(ProximityLock.State.WAITING);
                                this.acquireWakeLock();
                                break;
                            case 4:
                                this.proximityLock.setState(ProximityLock.State.WAITING);
                                this.acquireWakeLock();
                                break;
                            case 5:
                                // In state 5 the proximity lock turns ACTIVE. A 183 seen earlier
                                // triggers one re-INVITE with the outgoing call's video choice,
                                // and the flag is cleared so this happens once; the video views
                                // are then updated on the UI thread.
                                this.proximityLock.setState(ProximityLock.State.ACTIVE);
                                this.acquireWakeLock();
                                if (this.progressReceived) {
                                    Logger.logInfo(this, "Outgoing call was in PROGRESS, doing fresh REINVITE!");
                                    this.progressReceived = false;
                                    this.restartCallVideo(sessionStruct, this.outgoingVideoCall);
                                }

                                this.runOnUiThread(this.new VideoDirectionTask(sessionStruct));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                shouldCloseActivity = this.callStarted;
            }

            // An error closes after 4 s so the text can be read; any other end closes at once.
            if (shouldCloseActivity) {
                if (shouldShowErrorToUser) {
                    this.endCall(4000);
                } else {
                    this.endCall(0);
                }
            }

        }
    }

    /**
     * Main-thread handler for the events that callReceiver, serviceConnection, onResume,
     * onCallAction and the video dialog post.
     */
    public void onEventMainThread(final SipCallEvent sipCallEvent) {
        Logger.logVerbose(this, "New SipCallEvent: %s", sipCallEvent.type);
        switch (sipCallEvent.type) {
            case CALL_STATUS_CHANGED:
                CallRegistry.getInstance().dump(this);
                if (sipCallEvent.data != null) {
                    // callId keeps the first call id reported to this screen and is not replaced
                    // afterwards; saveCallLog compares sessions against it.
                    if (this.callId == -1) {
                        this.callId = sipCallEvent.data.callId;
                    }
                    // 183 Session Progress
                    if (sipCallEvent.data.lastStatusCode == 183) {
                        this.progressReceived = true;
                    }
                }
                this.updateCallUi();
                return;
            case MEDIA_STATUS_CHANGED:
                this.updateAudioState();
                return;
            case ZRTP_SHOW_SAS:
                // The dialog appears only when the event carries a non-empty code. "yes" confirms
                // the SAS on the service, while "no" only closes the dialog and leaves the SAS
                // unconfirmed.
                if (sipCallEvent.data != null && ValueChecks.hasText(sipCallEvent.data.sasString)) {
                    Dialog2.Builder builder = new Dialog2.Builder(this);
                    builder.title("ZRTP available");
                    builder.content("Please confirm with the remote party if the code shown matches: " + sipCallEvent.data.sasString);
                    builder.positiveText("yes");
                    builder.negativeText("no");
                    builder.onPositive(new Dialog2.ButtonCallback() {
                        @Override
                        public final void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
                            Logger.logDebug(this, "ZRTP matching");
                            try {
                                if (CallScreenActivity.this.serviceBound && CallScreenActivity.this.voipService != null) {
                                    CallScreenActivity.this.voipService.confirmZrtpSas(sipCallEvent.data.callId);
                                }
                            } catch (RemoteException zrtpException) {
                                Logger.logErrorDetailed(this, zrtpException, "ZRTP verification failed!");
                            }
                        }
                    });
                    builder.onNegative(new Dialog2.ButtonCallback() {
                        @Override
                        public final void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                    builder.build().show();
                    return;
                }
                break;
            case CALL_USER_ACCEPTED_VIDEO:
                // Accepting video needs camera permission. If the request dialog is shown instead,
                // nothing is re-invited now, and the camera grant path sets pendingVideoStart.
                if (this.requestCameraPermission() && sipCallEvent.data != null) {
                    this.videoPermission = CallScreenActivity.VideoPermission.ACCEPTED;
                    this.restartCallVideo(sipCallEvent.data, true);
                    return;
                }
                break;
            case CALL_USER_REJECTED_VIDEO:
                if (sipCallEvent.data != null) {
                    // A refused video request is remembered as DENIED, and the call is re-invited
                    // without video.
                    this.videoPermission = CallScreenActivity.VideoPermission.DENIED;
                    this.restartCallVideo(sipCallEvent.data, false);
                    return;
                }
                break;
            case CALL_MERGED:
                // After a merge, the calls now in this group are resumed through CALL_UNHOLD.
                this.onCallAction(CallActionListener.CallAction.CALL_UNHOLD);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View sourceView) {
        // Dialpad keys send DTMF to every active session of this group, and the dialpad FAB hides
        // the pad again.
        switch (sourceView.getId()) {
            case R.id.one:
                // The tone ids are the Android KeyEvent key codes.
                this.sendDtmfTone(KeyEvent.KEYCODE_1);
                return;
            case R.id.two:
                this.sendDtmfTone(KeyEvent.KEYCODE_2);
                return;
            case R.id.three:
                this.sendDtmfTone(KeyEvent.KEYCODE_3);
                return;
            case R.id.four:
                this.sendDtmfTone(KeyEvent.KEYCODE_4);
                return;
            case R.id.five:
                this.sendDtmfTone(KeyEvent.KEYCODE_5);
                return;
            case R.id.six:
                this.sendDtmfTone(KeyEvent.KEYCODE_6);
                return;
            case R.id.seven:
                this.sendDtmfTone(KeyEvent.KEYCODE_7);
                return;
            case R.id.eight:
                this.sendDtmfTone(KeyEvent.KEYCODE_8);
                return;
            case R.id.nine:
                this.sendDtmfTone(KeyEvent.KEYCODE_9);
                return;
            case R.id.zero:
                this.sendDtmfTone(KeyEvent.KEYCODE_0);
                return;
            case R.id.star:
                this.sendDtmfTone(KeyEvent.KEYCODE_STAR);
                return;
            case R.id.pound:
                this.sendDtmfTone(KeyEvent.KEYCODE_POUND);
                return;
            case R.id.fab_in_call_dialpad:
                this.onCallAction(CallAction.DIALPAD_OFF);
                return;
            default:
                break;
        }
    }
    private FloatingActionButton dialpadFab;
    private RelativeLayout dialpadContainer;
    private DialpadView dialpadView;
    private boolean startedByPush;
    /**
     * Turns true the first time video switches the speaker on by itself, and is never reset here;
     * after that, video no longer turns the speaker on.
     */
    private boolean speakerAutoOn;
    private Boolean autoDetectSpeaker;
    private int cameraId;

    private static String toDialNumber(String numberToModify) {
        if (ValueChecks.hasText(numberToModify)) {
            if (AppConfig.getInstance().isPhoneDialpadNumberType()) {
                numberToModify = NumberFormatter.normalize(numberToModify);
            } else {
                if (numberToModify.contains("@")) {
                    String[] split = numberToModify.split("@");
                    numberToModify = split[0];
                }
            }
        }

        return numberToModify;
    }

    private static String toDisplayNumber(String numberToModify) {
        if (ValueChecks.hasText(numberToModify) && AppConfig.getInstance().isPhoneDialpadNumberType()) {
            numberToModify = NumberFormatter.format(numberToModify);
        }

        return numberToModify;
    }

    @Override
    public final void onCallAction(CallActionListener.CallAction action) {
        Logger.logInfo(this, "Action is triggered: %s", action);
        List<CallData> callSessions = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, Arrays.asList(CallRegistry.CallFilter.IS_ACTIVE), null);
        if (ValueChecks.isEmptyList(callSessions)) {
            Logger.logError(this, "Error: We have no ongoing calls! Ignoring action");
            return;
        }

        for (CallData session : callSessions) {
            if (session == null) {
                Logger.logError(this, "Try to do an action on a null call !!! ");
                // For a null session, CALL_END still cancels a pending dial and closes the screen;
                // other actions just stop.
                if (action == CallActionListener.CallAction.CALL_END) {
                    if (this.connectDelayTimer != null) {
                        this.connectDelayTimer.cancel();
                    }
                    this.finish();
                }
                return;
            }
            if (session.callId == -1) {
                Logger.logError(this, "Try to do an action on an invalid call!!!");
                return;
            }
        }

        try {
            CallData callData;
            switch (action) {
                case CALL_ACCEPT:
                    CallRegistry instance = CallRegistry.getInstance();
                    CallData callData2 = callSessions.get(0);
                    // Nothing is answered while the registry reports its confirmed-call limit
                    // reached.
                    if (instance.isConfirmedLimitReached()) {
                        Logger.logError(this, "Trying to accept multiple calls at once, something is wrong here!");
                        return;
                    }

                    if (callData2 == null) {
                        Logger.logError(this, "Can't take call for null callSession!");
                        return;
                    }

                    Logger.logDebug(this, "Answer call %d", callData2.callId);
                    this.voipService.answerCall(callData2.callId);

                    // After the first active session is answered, each confirmed call that is not
                    // held locally and is not the one just answered is put on hold and inProgress
                    // is set, so onResume can unhold them later. sessionsMatching takes no group
                    // id here.
                    Iterator<CallData> it5 = CallRegistry.getInstance().sessionsMatching(Arrays.asList(CallRegistry.CallFilter.IS_CONFIRMED)).iterator();
                    while (it5.hasNext()) {
                        CallData callData3 = it5.next();
                        if (!callData3.isLocalHold() && callData3.callId != callData2.callId) {
                            Logger.logDebug(this, "Hold call %d", callData3.callId);
                            this.voipService.holdCall(callData3.callId);
                            CallRegistry.getInstance().setInProgress(true);
                        }
                    }
                    // Clearing shouldLogCall stops saveCallLog from sending a missed-call notice
                    // for an answered call.
                    this.shouldLogCall = false;
                    break;
                case CALL_DECLINE:
                    // Decline hangs up only incoming sessions and only while callStarted is true;
                    // an incoming screen keeps that field's default of true.
                    if (this.callStarted) {
                        Iterator<CallData> it4 = callSessions.iterator();
                        while (it4.hasNext()) {
                            callData = it4.next();
                            if (callData.isIncoming()) {
                                this.voipService.hangupCall(callData.callId);
                            }
                        }
                    }
                    this.shouldLogCall = false;
                    break;
                case CALL_END:
                    // End hangs up every active session of this group, and endedByUser suppresses
                    // the error text when the end is reported.
                    if (this.callStarted) {
                        Iterator<CallData> it3 = callSessions.iterator();
                        while (it3.hasNext()) {
                            this.voipService.hangupCall(it3.next().callId);
                        }
                    }
                    this.endedByUser = true;
                    break;
                case BLUETOOTH_ON:
                    this.voipService.setBluetoothOn(true);
                    break;
                case BLUETOOTH_OFF:
                    this.voipService.setBluetoothOn(false);
                    break;
                case CALL_MUTE:
                    this.voipService.setMicrophoneMute(true);
                    // Muting moves the proximity lock to WAITING, and unmuting below moves it back
                    // to ACTIVE.
                    this.proximityLock.setState(ProximityLock.State.WAITING);
                    break;
                case CALL_UNMUTE:
                    this.voipService.setMicrophoneMute(false);
                    this.proximityLock.setState(ProximityLock.State.ACTIVE);
                    break;
                case SPEAKER_ON:
                    this.voipService.setSpeakerOn(true);
                    break;
                case SPEAKER_OFF:
                    this.voipService.setSpeakerOn(false);
                    break;
                case DIALPAD_ON:
                    this.showDialpad(true);
                    break;
                case DIALPAD_OFF:
                    this.showDialpad(false);
                    break;
                case CALL_HOLD:
                    Iterator<CallData> it = callSessions.iterator();
                    while (it.hasNext()) {
                        callData = it.next();
                        // Sessions already held by either side are skipped. Active video is marked
                        // PAUSED so that unhold can resume it.
                        if (!callData.isLocalHold() && !callData.isRemoteHold()) {
                            if (this.isVideoActive()) {
                                this.videoState = VideoState.PAUSED;
                            }

                            this.voipService.holdCall(callData.callId);
                        }
                    }
                    break;
                case CALL_UNHOLD:
                    Iterator<CallData> it2 = callSessions.iterator();
                    while (it2.hasNext()) {
                        callData = it2.next();
                        if (callData.isLocalHold() || callData.isRemoteHold()) {
                            // Video returns to ACTIVE only if it was paused and the user had
                            // accepted it.
                            if (this.isVideoPaused() && this.isVideoAccepted()) {
                                this.videoState = VideoState.ACTIVE;
                            }

                            this.voipService.unholdCall(callData.callId);
                        }
                    }
                    break;
                case ZRTP_TRUST:
                    Iterator<CallData> it8 = callSessions.iterator();
                    while (it8.hasNext()) {
                        this.voipService.confirmZrtpSas(it8.next().callId);
                    }
                    break;
                case ZRTP_REVOKE:
                    Iterator<CallData> it9 = callSessions.iterator();
                    while (it9.hasNext()) {
                        this.voipService.revokeZrtpSas(it9.next().callId);
                    }
                    break;
                case VIDEO_START:
                    // Video can start only while at most one call is active in the registry.
                    // Without camera permission the request dialog is shown and the action stops;
                    // with it, each session whose isConnected is false is re-invited with video.
                    if (CallRegistry.getInstance().countActive() <= 1) {
                        if (this.requestCameraPermission()) {
                            this.videoPermission = CallScreenActivity.VideoPermission.ACCEPTED;
                            Iterator<CallData> it6 = callSessions.iterator();
                            while (it6.hasNext()) {
                                callData = it6.next();
                                if (!callData.isConnected()) {
                                    this.restartCallVideo(callData, true);
                                }
                            }
                            break;
                        } else {
                            return;
                        }
                    } else {
                        Toast.makeText(this.getApplicationContext(), R.string.error_video_multiple_calls, Toast.LENGTH_LONG).show();
                        Logger.logError(this, this.getString(R.string.error_video_multiple_calls));
                        return;
                    }
                case VIDEO_STOP:
                    // Stopping video marks it DENIED and re-invites each session whose isConnected
                    // is true without video.
                    this.videoPermission = VideoPermission.DENIED;
                    Iterator<CallData> it7 = callSessions.iterator();
                    while (it7.hasNext()) {
                        callData = it7.next();
                        if (callData.isConnected()) {
                            this.restartCallVideo(callData, false);
                        }
                    }
                    break;
                case VIDEO_SWITCH_CAMERA:
                    // The camera is switched only while video is both accepted and active.
                    if (this.isVideoAccepted()
                            && this.isVideoActive()) {
                        this.switchCamera();
                    }
                    break;
                case CALL_MERGE:
                    int groups = CallRegistry.getInstance().countGroups();
                    // With exactly two groups, every call is regrouped under this screen and
                    // CALL_MERGED is posted, which unholds them. With more groups, this screen's
                    // group is removed from the array and MergeCallDialog shows the rest to choose
                    // from.
                    if (groups == 2) {
                        CallRegistry.getInstance().regroupAll(this.callScreenId);
                        EventBus.getDefault().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_MERGED).from(this));
                    } else if (groups > 2) {
                        SparseArray<List<CallData>> sparseArray = CallRegistry.getInstance().getSessionsByGroup();
                        sparseArray.remove(this.callScreenId);
                        Dialog2 dialog = new MergeCallDialog(this, sparseArray).getDialog();
                        if (dialog != null) {
                            dialog.show();
                        }
                    } else {
                        Logger.logError(this, "Error: We cannot merge calls as we currently have 1 or less concurrent ongoing calls!");
                    }
                    break;
                case CALL_TRANSFER:
                    // Transfer is refused while the group has more than one active call. Otherwise
                    // the call is held first, and onActivityResult either transfers it or unholds
                    // it again.
                    if (CallRegistry.getInstance().hasMultipleActiveInGroup(this.callScreenId)) {
                        Toast.makeText(this.getApplicationContext(), R.string.error_transfer_multiple_calls, Toast.LENGTH_LONG).show();
                        Logger.logError(this, this.getString(R.string.error_transfer_multiple_calls));
                        return;
                    } else {
                        this.onCallAction(CallActionListener.CallAction.CALL_HOLD);
                        Intent intent = new Intent(this, DialpadActivity.class);
                        intent.putExtra("extra_phone_type", DialpadFragment.CallMode.CALL_TRANSFER.toString());
                        this.startActivityForResult(intent, DialpadFragment.CallMode.CALL_TRANSFER.ordinal());
                        break;
                    }
                case CALL_ADD:
                    // Adding is refused at the registry's active-call limit or while video is
                    // active. Otherwise the dialpad opens in CALL_ADD mode, and the number comes
                    // back through onActivityResult.
                    if (CallRegistry.getInstance().isActiveLimitReached()) {
                        Toast.makeText(this.getApplicationContext(), R.string.error_add_call, Toast.LENGTH_LONG).show();
                        Logger.logError(this, this.getString(R.string.error_add_call));
                        return;
                    } else if (this.isVideoActive()) {
                        Toast.makeText(this.getApplicationContext(), R.string.error_add_call_video, Toast.LENGTH_LONG).show();
                        Logger.logError(this, this.getString(R.string.error_add_call_video));
                        return;
                    } else {
                        Intent intent = new Intent(this, DialpadActivity.class);
                        intent.putExtra("extra_phone_type", DialpadFragment.CallMode.CALL_ADD.toString());
                        this.startActivityForResult(intent, DialpadFragment.CallMode.CALL_ADD.ordinal());
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception actionException) {
            Logger.logErrorDetailed(this, actionException, "Action failed: %s", action);
        }
    }

    /**
     * Asks the service to scan video devices again, only while bound; failures are printed and not
     * raised.
     */
    private synchronized void refreshVideoDevices() {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Refreshing Video Devices");
                this.voipService.refreshVideoDevices();
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }

    }

    /**
     * Returns false when the service is not bound yet, and callers then close the screen.
     * callStarted is set before dialing, so broadcasts about the new call are no longer
     * dropped.
     */
    private boolean placeCall(String callee, boolean videoEnabled) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Adding call with destination: %s, offering video: %b", callee, videoEnabled);
                this.callStarted = true;
                CallRegistry.getInstance().addProvisional(this.callScreenId, callee);
                this.voipService.makeCall(callee, videoEnabled);
                return true;
            }
        } catch (RemoteException voipException) {
            Logger.logErrorDetailed(this, voipException, "Can't Add Call");
        }

        return false;
    }

    /**
     * Sends a re-INVITE for the call with video switched on or off while audio stays on, as the
     * log line records; it does nothing without a bound service.
     */
    private void restartCallVideo(CallData call, boolean videoEnabled) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Call RE-INVITE with audio enabled: %b, video enabled %b", true, videoEnabled);
                this.voipService.reinviteCall(call.callId, videoEnabled);
            }
        } catch (Exception callRestartException) {
            callRestartException.printStackTrace();
        }

    }

    private boolean serviceBound;
    /**
     * VideoDirectionTask sets ACTIVE or INACTIVE from the stream direction, CALL_HOLD sets PAUSED,
     * and CALL_UNHOLD brings a paused, accepted video back to ACTIVE.
     */
    private VideoState videoState = VideoState.INACTIVE;

    /**
     * Like the wrappers that follow, it forwards one request to the service only while bound and
     * prints any failure instead of raising it.
     */
    private void startVideoStream(CallData call) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Starting Video Stream");
                this.voipService.startVideoStream(call.callId);
            }
        } catch (Exception startVideoStreamException) {
            startVideoStreamException.printStackTrace();
        }

    }

    private void stopVideoStream(CallData call) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Stopping Video Stream");
                this.voipService.stopVideoStream(call.callId);
            }
        } catch (Exception stopVideoStreamException) {
            stopVideoStreamException.printStackTrace();
        }

    }

    /**
     * Hands the render surface for incoming video to the service under the call id given as wid.
     */
    private void setIncomingSurface(int wid, Surface surface) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Setting Incoming Video Render Surface");
                this.voipService.setIncomingVideoSurface(wid, surface);
            }
        } catch (Exception incomingSurfaceException) {
            incomingSurfaceException.printStackTrace();
        }

    }

    private void setOutgoingSurface(int wid, Surface surface) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Setting Outgoing Video Render Surface");
                this.voipService.setOutgoingVideoSurface(wid, surface);
            }
        } catch (Exception outgoingSurfaceException) {
            outgoingSurfaceException.printStackTrace();
        }

    }

    private void setVideoOrientation(int videoStreamId, int orientation) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Changing Video Stream Orientation to: %d", orientation);
                this.voipService.setVideoOrientation(videoStreamId, orientation, true);
            }
        } catch (Exception videoOrientationException) {
            videoOrientationException.printStackTrace();
        }

    }

    private void enableIncomingVideo(int wid, boolean enabled) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Enabling Incoming Video Render Surface: %b", enabled);
                this.voipService.enableIncomingVideo(wid, enabled);
            }
        } catch (Exception incomingVideoException) {
            incomingVideoException.printStackTrace();
        }

    }

    private void setVideoDirection(int wid, pjmedia_dir direction) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Changing Video Stream direction to direction %s", direction);
                this.voipService.setVideoDirection(wid, direction);
            }
        } catch (Exception videoDirectionException) {
            videoDirectionException.printStackTrace();
        }

    }

    /**
     * Flips between cameras 0 and 1; any other id, for example 2 from settings, stays as it is.
     */
    private void toggleCameraId() {
        switch (this.cameraId) {
            case 0:
                this.cameraId = 1;
                break;
            case 1:
                this.cameraId = 0;
                break;
            default:
                break;
        }
    }

    private void switchCamera() {
        this.toggleCameraId();
        // The switch and the orientation update apply only while the camera is running, though
        // cameraId has already been flipped. An orientation of -1 from CameraCapabilities is not
        // sent.
        if (PjCameraGlobals.getInstance().isRunning()) {
            PjCameraGlobals.getInstance().switchCamera(this.cameraId);
            PjCameraGlobals.getInstance().updateCameraPreviewOrientation();
            int orientation = CameraCapabilities.getInstance().getOrientation(this.cameraId);
            if (orientation != -1) {
                this.setVideoOrientation(this.cameraId, orientation);
            }
        }

    }

    private void setFrontCamera(boolean faceFront) {
        try {
            if (this.serviceBound && this.voipService != null) {
                Logger.logInfo(this, "Changing Video Camera id to front facing : %b", faceFront);
                this.voipService.setFrontCamera(faceFront);
            }
        } catch (Exception videoCameraException) {
            videoCameraException.printStackTrace();
        }

    }

    /**
     * DENIED until an outgoing video call, VIDEO_START or an accepted video request sets ACCEPTED;
     * ASKING while the video request dialog is open, so VideoDirectionTask does not show it twice.
     */
    private VideoPermission videoPermission = VideoPermission.DENIED;

    private boolean isVideoAccepted() {
        return this.videoPermission == VideoPermission.ACCEPTED;
    }

    private boolean isVideoAsking() {
        return this.videoPermission == VideoPermission.ASKING;
    }

    private boolean isVideoActive() {
        return this.videoState == VideoState.ACTIVE;
    }

    private boolean isVideoPaused() {
        return this.videoState == VideoState.PAUSED;
    }

    private CountDownTimer connectDelayTimer;
    private boolean outgoingVideoCall = false;
    private boolean endedByUser = false;

    private void sendDtmfTone(int toneId) {
        // Sends the tone to each active session of this group with a valid call id; unlike
        // onCallAction, it skips null entries instead of stopping.
        List<CallData> callSessions = CallRegistry.getInstance().getSessionsMatching(this.callScreenId, Arrays.asList(CallRegistry.CallFilter.IS_ACTIVE), null);
        Iterator<CallData> it = callSessions.iterator();
        while (it.hasNext()) {
            CallData next = it.next();
            if (next != null && next.callId != -1) {
                try {
                    if (this.serviceBound && this.voipService != null) {
                        this.voipService.sendDtmfTone(next.callId, toneId);
                    }
                } catch (RemoteException dtmfException) {
                    Logger.logErrorDetailed(this, dtmfException, "Was not able to send dtmf tone");
                }
            }
        }
    }

    /**
     * True until the call is answered or declined; saveCallLog reads it to decide on a missed-call
     * notice.
     */
    private boolean shouldLogCall = true;
    /**
     * Set by a 183 status and cleared once state 5 has sent the follow-up re-INVITE.
     */
    private boolean progressReceived = false;
    private VoipService voipService;
    private RelativeLayout videoContainer;
    private VideoSurfaceView incomingVideoView;
    private SurfaceView outgoingVideoView;
    /**
     * Defaults to true, so incoming screens handle broadcasts at once; only the outgoing branch of
     * onCreate sets it false, until placeCall sets it again.
     */
    private boolean callStarted = true;

    private Timer endCallTimer;
    /**
     * -1 until the first CALL_STATUS_CHANGED event with call data sets it.
     */
    private int callId = -1;
    private boolean incomingSession = false;
    private CrashHandler crashHandler;
    private PowerManager powerManager;
    private PowerManager.WakeLock incomingWakeLock;
    private PowerManager.WakeLock videoWakeLock;

    private CallControls callUi;

    /**
     * Releases the proximity lock when a thread dies from an uncaught exception. Being static, it
     * keeps a reference only to the lock and not to the activity.
     */
    static final class ProximityReleaseHandler implements Thread.UncaughtExceptionHandler {
        private final ProximityLock lock;

        private ProximityReleaseHandler(ProximityLock lock) {
            this.lock = lock;
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable ex) {
            Logger.logDebugDetailed(this, ex, "Uncaught exception - releasing proximity lock");
            this.lock.setState(ProximityLock.State.RELEASE);
        }
    }

    enum VideoState {
        INACTIVE,
        ACTIVE,
        PAUSED;
    }

    enum VideoPermission {
        ACCEPTED,
        ASKING,
        DENIED;
    }

    /**
     * Built in updateCallUi for a session in state 5 and run on the UI thread. The constructor
     * logs the session's video fields, and run maps videoDirection onto views, camera, wake lock
     * and speaker: 0 takes video down, 1 shows only local video, and 2 and 3 show both sides, each
     * once video is accepted.
     */
    final class VideoDirectionTask implements Runnable {
        final CallData videoCall;

        VideoDirectionTask(CallData videoCall) {
            this.videoCall = videoCall;
            Logger.logInfo(this, "new video direction: %s", CallData.directionName(this.videoCall.videoDirection));
            Logger.logInfo(this, "video stream count: %d", this.videoCall.videoStreamCount);
            Logger.logInfo(this, "video stream offered by remote: %b", this.videoCall.remoteVideoOffered);
            Logger.logInfo(this, "video stream started locally: %b", this.videoCall.localVideoStarted);
            Logger.logInfo(this, "video state: %s", videoState);
            Logger.logInfo(this, "video permission state: %s", CallScreenActivity.this.videoPermission);
        }

        @Override
        public final void run() {
            // Nothing changes while video is disabled in settings or while more than one call is
            // active in the registry.
            if (!AppSettings.getInstance().isUseVideo()) {
                return;
            }
            if (CallRegistry.getInstance().countActive() > 1) {
                return;
            }

            switch (this.videoCall.videoDirection) {
                case 0:
                    // The speaker is switched off only when video had been active, that is, when
                    // this change ends a running video session.
                    if (CallScreenActivity.this.videoState == VideoState.ACTIVE) {
                        this.applySpeaker(false);
                    }

                    CallScreenActivity.this.videoState = VideoState.INACTIVE;
                    this.setWakeLock(false);
                    this.setVideoVisible(false);
                    this.setRemoteVideo(this.videoCall, false);
                    this.setLocalVideo(this.videoCall, false);
                    // When the remote side offers video: an earlier acceptance re-invites with
                    // video one second later, an open request dialog is left to finish, and
                    // otherwise the user is asked.
                    if (this.videoCall.remoteVideoOffered) {
                        if (CallScreenActivity.this.isVideoAccepted()) {
                            (new Handler())
                                    .postDelayed(
                                            () -> CallScreenActivity.this.restartCallVideo(this.videoCall, CallScreenActivity.this.isVideoAccepted()),
                                            1000L
                            );
                            return;
                        }

                        if (CallScreenActivity.this.isVideoAsking()) {
                            Logger.logWarn(this, "Already asked for Video Call Permission, waiting for response!");
                            return;
                        }

                        this.askVideoPermission();
                    }
                    break;
                case 1:
                    this.setRemoteVideo(this.videoCall, false);
                    // Without acceptance, cases 1 to 3 ask the user and leave the views unchanged.
                    if (CallScreenActivity.this.isVideoAccepted()) {
                        CallScreenActivity.this.videoState = VideoState.ACTIVE;
                        this.setWakeLock(true);
                        this.setVideoVisible(true);
                        this.setLocalVideo(this.videoCall, true);
                        this.applySpeaker(true);
                        return;
                    }

                    this.askVideoPermission();
                    return;
                case 2:
                    if (CallScreenActivity.this.isVideoAccepted()) {
                        CallScreenActivity.this.videoState = VideoState.ACTIVE;
                        this.setWakeLock(true);
                        this.setVideoVisible(true);
                        this.setRemoteVideo(this.videoCall, true);
                        this.setLocalVideo(this.videoCall, true);
                        this.applySpeaker(true);
                        return;
                    }

                    this.askVideoPermission();
                    return;
                case 3:
                    if (CallScreenActivity.this.isVideoAccepted()) {
                        CallScreenActivity.this.videoState = VideoState.ACTIVE;
                        this.setWakeLock(true);
                        this.setVideoVisible(true);
                        this.setRemoteVideo(this.videoCall, true);
                        this.setLocalVideo(this.videoCall, true);
                        this.applySpeaker(true);
                        return;
                    }

                    this.askVideoPermission();
                    return;
                default:
                    break;
            }
        }

        /**
         * The automatic switch-on happens once per screen because speakerAutoOn stays true
         * afterwards. The speaker is switched on only while its indicator is hidden and off only
         * while it is visible, and the indicator is updated to match.
         */
        private void applySpeaker(boolean active) {
            if (active && CallScreenActivity.this.speakerAutoOn) {
                Logger.logDebug(this, "Not turning on speakers due to being previously turned on");
            } else {
                if (active && CallControls.isHidden(CallScreenActivity.this.callUi.speakerIndicator)) {
                    CallScreenActivity.this.speakerAutoOn = true;
                    CallScreenActivity.this.onCallAction(CallAction.SPEAKER_ON);
                    CallControls.setTextVisibility(CallScreenActivity.this.callUi.speakerIndicator, true);
                } else {
                    if (!active && CallControls.isVisible(CallScreenActivity.this.callUi.speakerIndicator)) {
                        CallScreenActivity.this.onCallAction(CallAction.SPEAKER_OFF);
                        CallControls.setTextVisibility(CallScreenActivity.this.callUi.speakerIndicator, false);
                    }
                }
            }
        }

        /**
         * The state becomes ASKING before the dialog is built; the vibration runs only when a
         * dialog was created.
         */
        private void askVideoPermission() {
            CallScreenActivity.this.videoPermission = CallScreenActivity.VideoPermission.ASKING;
            Dialog2 dialog = (new IncomingVideoCallDialog(CallScreenActivity.this, this.videoCall)).getDialog();
            if (dialog != null) {
                dialog.show();
                NotificationHelper.vibratePattern(CallScreenActivity.this, CallScreenActivity.vibratePattern);
            }
        }

        /**
         * Acquires or releases the video wake lock only when the lock exists and its held state
         * differs from the request.
         */
        private void setWakeLock(boolean acquire) {
            if (CallScreenActivity.this.videoWakeLock != null) {
                if (acquire) {
                    if (!CallScreenActivity.this.videoWakeLock.isHeld()) {
                        CallScreenActivity.this.videoWakeLock.acquire();
                    }
                } else {
                    if (CallScreenActivity.this.videoWakeLock.isHeld()) {
                        CallScreenActivity.this.videoWakeLock.release();
                    }
                }
            }
        }

        private void setVideoVisible(boolean visible) {
            // INVISIBLE rather than GONE keeps the video area's place in the layout.
            CallScreenActivity.this.videoContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Starting shows the preview, starts the outgoing stream, starts the camera if needed and,
         * once it runs, sends the camera's orientation unless it is -1. Stopping hides the preview
         * and stops a running camera.
         */
        private void setLocalVideo(CallData call, boolean startVideo) {
            if (startVideo) {
                CallScreenActivity.this.outgoingVideoView.setVisibility(View.VISIBLE);
                CallScreenActivity.this.startVideoStream(call);
                if (!PjCameraGlobals.getInstance().isRunning()) {
                    PjCameraGlobals.getInstance().startCamera();
                }

                if (PjCameraGlobals.getInstance().isRunning()) {
                    PjCameraGlobals.getInstance().updateCameraPreviewOrientation();
                    int orientation = CameraCapabilities.getInstance().getOrientation(CallScreenActivity.this.cameraId);
                    if (orientation != -1) {
                        CallScreenActivity.this.setVideoOrientation(CallScreenActivity.this.cameraId, orientation);
                    }
                }
            } else {
                CallScreenActivity.this.outgoingVideoView.setVisibility(View.INVISIBLE);
                if (PjCameraGlobals.getInstance().isRunning()) {
                    PjCameraGlobals.getInstance().stopCamera();
                }
            }

        }

        /**
         * The incoming view is sized from the local camera capabilities with height and width
         * swapped, as in startVideoPreview, and its surface goes to the service under the call id
         * before incoming rendering is enabled.
         */
        private void setRemoteVideo(CallData call, boolean startVideo) {
            if (startVideo) {
                CallScreenActivity.this.incomingVideoView.setVisibility(View.VISIBLE);
                CallScreenActivity.this.incomingVideoView.setVideoSize(CameraCapabilities.getInstance().height, CameraCapabilities.getInstance().width);
                CallScreenActivity.this.setIncomingSurface(call.callId, CallScreenActivity.this.incomingVideoView.getHolder().getSurface());
                CallScreenActivity.this.enableIncomingVideo(call.callId, true);
            } else {
                CallScreenActivity.this.incomingVideoView.setVisibility(View.INVISIBLE);
            }

        }

        private void logVideoState() {
            Logger.logInfo(this, "new video direction: %s", CallData.directionName(videoCall.videoDirection));
            Logger.logInfo(this, "video stream count: %d", videoCall.videoStreamCount);
            Logger.logInfo(this, "video stream offered by remote: %b", videoCall.remoteVideoOffered);
            Logger.logInfo(this, "video stream started locally: %b", videoCall.localVideoStarted);
            Logger.logInfo(this, "video state: %s", videoState);
            Logger.logInfo(this, "video permission state: %s", videoPermission);
        }
    }
}
