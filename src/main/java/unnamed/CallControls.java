/*
 * Drives the in-call screen of an activity. The constructor looks up the call buttons, caller
 * labels, status texts and timers once. Button clicks, more-menu picks and glow pad triggers
 * become CallAction events for the single callListener, and updateCalls redraws everything.
 * updateCalls is the main path: it stores the call list and count, derives the can* flags, uiState
 * and callLogState from the registry and the listed calls, sorts the list, then fills the primary
 * and secondary caller info, status texts and timers from it. The more menu and the speaker and
 * mute buttons read state left by earlier calls to updateCalls and applyIndicatorState, and
 * onTrigger does nothing until setGlowPad has run.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevik.sip.gui.widget.glowpad.GlowPadView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vtr.softphone.R;
import unnamed.CallActionListener.CallAction;

public final class CallControls implements View.OnClickListener, GlowPadView.OnTriggerListener {

    /**
     * uiState values as the code uses them: STATE_IDLE is set at construction and while an
     * incoming call rings (isIncomingState tests it), STATE_ACTIVE for outgoing, connecting or
     * confirmed calls, and STATE_WAITING when the call disconnected or no call is left.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_WAITING = 2;
    /**
     * setUiMode picks MODE_SECONDARY once callCount exceeds 1, otherwise MODE_DEFAULT.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_SECONDARY = 2;
    public final Context context;
    /**
     * Feature flags read once from AppSettings in the constructor; they decide which buttons show
     * and cap the can* flags computed in updateCalls.
     */
    private boolean holdSupported;
    public boolean multipleCallsSupported;
    public boolean transferSupported;
    public boolean videoSupported;
    public boolean encryptionEnabled;
    public CallActionListener callListener;
    public GlowPadView glowPad;
    public LinearLayout callControl;
    private FloatingActionButton endCallButton;
    private RelativeLayout dialpadButton;
    private RelativeLayout speakerButton;
    private RelativeLayout holdButton;
    private RelativeLayout muteButton;
    public RelativeLayout moreButton;
    //Indicator
    public TextView speakerIndicator;
    public TextView muteIndicator;
    public TextView holdIndicator;
    public TextView primaryInfoOneText;
    public TextView primaryInfoTwoText;
    public ImageView primaryEncryptionIcon;
    private RelativeLayout secondaryInfoLayout;
    public TextView secondaryInfoOneText;
    public TextView secondaryInfoTwoText;
    public ImageView secondaryEncryptionIcon;
    public TextView primaryStatusText;
    private Chronometer primaryTimer;
    public TextView secondaryStatusText;
    private Chronometer secondaryTimer;
    private RelativeLayout secondaryTimerLayout;
    private int activeTimerColor;
    private int stoppedTimerColor;
    /**
     * Recomputed by updateCalls whenever callCount > 0 and read by the more menu in onClick to
     * drop items; they keep their last values when an update has no calls.
     */
    public boolean canAddCall;
    public boolean canMerge;
    public boolean canTransfer;
    /**
     * Set when an update sees state 3; while true, an incoming call keeps callControl hidden so
     * only the glow pad shows.
     */
    public boolean incomingEarly;
    /**
     * Cleared by updateCalls once the first listed call is established.
     */
    public boolean ignoreIncoming;
    public boolean canStartVideo;
    public boolean canSwitchCamera;
    public boolean canStopVideo;
    public boolean canRevokeZrtp;
    /**
     * Count passed to updateCalls, separate from calls.size(); a value of 1 or less hides the
     * secondary caller info, status and timer even if the list holds more calls.
     */
    public int callCount;
    public boolean hasVideoCall;
    public boolean hasCallOnHold;
    public boolean callLimitReached;
    public boolean hasMultipleCallsInGroup;
    public boolean hasMultipleCalls;
    /**
     * The same list object the caller passed to updateCalls, which sorts it in place.
     */
    public List<CallData> calls;
    /**
     * Last audio state from applyIndicatorState; null until then, in which case
     * setSpeakerMuteEnabled applies its argument as given.
     */
    public SipCallAudio indicatorState;
    private int uiMode = MODE_DEFAULT;
    public int uiState;
    /**
     * -1 until an update picks a kind. 1 comes from state 1, from an outgoing call in an unlisted
     * state, and from a first update already in state 4 or 5. 2 comes from state 2, 3 from an
     * incoming call in state 3 or an unlisted state. E.g. states 3 then 5 give 3, then 2.
     */
    public int callLogState;

    /**
     * Needs an activity whose layout already holds every view id looked up below; results are cast
     * and used without null checks, so a missing id fails here or on first use.
     */
    public CallControls(Activity activity) {
        calls = new ArrayList<>();
        callLogState = -1;
        callCount = 0;
        this.context = activity;

        // Settings are read once here, so later setting changes do not reach this object.
        this.holdSupported = AppSettings.getInstance().getBoolean("support_hold_calls");
        this.multipleCallsSupported = AppSettings.getInstance().isSupportMultipleCalls();
        this.transferSupported = AppSettings.getInstance().getBoolean("support_transfer_calls");
        this.videoSupported = AppSettings.getInstance().isUseVideo();
        AppSettings.getInstance();
        this.encryptionEnabled = false;

        callControl = (LinearLayout) activity.findViewById(R.id.callControl);
        endCallButton = (FloatingActionButton) activity.findViewById(R.id.fab_in_call_end_call);
        dialpadButton = (RelativeLayout) activity.findViewById(R.id.dialpadButton);
        speakerButton = (RelativeLayout) activity.findViewById(R.id.speakerButton);
        holdButton = (RelativeLayout) activity.findViewById(R.id.holdButton);
        muteButton = (RelativeLayout) activity.findViewById(R.id.muteButton);
        moreButton = (RelativeLayout) activity.findViewById(R.id.moreButton);
        speakerIndicator = (TextView) activity.findViewById(R.id.speakerIndicator);
        muteIndicator = (TextView) activity.findViewById(R.id.muteIndicator);
        holdIndicator = (TextView) activity.findViewById(R.id.holdIndicator);
        primaryInfoOneText = (TextView) activity.findViewById(R.id.tvDestinationPrimaryInfoOne);
        primaryInfoTwoText = (TextView) activity.findViewById(R.id.tvDestinationPrimaryInfoTwo);
        primaryEncryptionIcon = (ImageView) activity.findViewById(R.id.ivCallEncryptionStatus);
        secondaryInfoLayout = (RelativeLayout) activity.findViewById(R.id.rlDestinationSecondary);
        secondaryInfoOneText = (TextView) activity.findViewById(R.id.tvDestinationSecondaryInfoOne);
        secondaryInfoTwoText = (TextView) activity.findViewById(R.id.tvDestinationSecondaryInfoTwo);
        secondaryEncryptionIcon = (ImageView) activity.findViewById(R.id.ivCallEncryptionStatusSecondary);
        primaryStatusText = (TextView) activity.findViewById(R.id.tvCallStatus);
        primaryTimer = (Chronometer) activity.findViewById(R.id.timerPrimary);
        secondaryStatusText = (TextView) activity.findViewById(R.id.tvCallStatusSecondary);
        secondaryTimer = (Chronometer) activity.findViewById(R.id.timerSecondary);
        secondaryTimerLayout = (RelativeLayout) activity.findViewById(R.id.rlTimerSecondary);
        // Both colours are parsed from one literal, so updateChronometer gives stopped and running
        // timers the same text colour.
        activeTimerColor = Color.parseColor("#FFFFFFFF");
        stoppedTimerColor = Color.parseColor("#FFFFFFFF");

        // Speaker, mute and menu buttons start disabled; indicatorState is still null, so
        // setSpeakerMuteEnabled passes false straight to both. updateCalls enables speaker and
        // mute in states 4 and 5 and for an outgoing call in an unlisted state, the menu buttons
        // only in state 5.
        setSpeakerMuteEnabled(false);
        setMenuButtonsEnabled(false);
        uiState = STATE_IDLE;
        endCallButton.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // The more button is hidden when none of video, transfer or multiple calls is supported;
        // once an update has callCount > 0 its visibility is recomputed from the can* flags
        // instead.
        if (!holdSupported) {
            holdButton.setVisibility(View.GONE);
        }
        if (!videoSupported && !transferSupported && !multipleCallsSupported) {
            moreButton.setVisibility(View.GONE);
        }
        // encryptionEnabled is false at this point, so the icons keep their layout visibility
        // until setEncryptionIcon sets it.
        if (encryptionEnabled) {
            primaryEncryptionIcon.setVisibility(View.VISIBLE);
            secondaryEncryptionIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onGrabbed(View view, int handle) {
    }

    @Override
    public final void onReleased(View view, int handle) {
    }

    /**
     * Called by the glow pad registered in setGlowPad. Accepting shows callControl before the
     * listener hears CALL_ACCEPT and hides the pad after it; both actions hide the pad, and any
     * other handle is ignored.
     */
    @Override
    public final void onTrigger(View view, int handle) {
        if (glowPad == null) {
            return;
        }
        // handle 0 accepts the call, handle 2 declines it
        switch (handle) {
            case 0:
                Logger.logDebug(this, "We take the call");
                callControl.setVisibility(View.VISIBLE);
                notifyListener(CallAction.CALL_ACCEPT);
                glowPad.setVisibility(View.GONE);
                break;
            case 2:
                Logger.logDebug(this, "We clear the call");
                notifyListener(CallAction.CALL_DECLINE);
                glowPad.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onGrabbedStateChange(View view, int handle) {
    }

    @Override
    public final void onFinishFinalAnimation() {
    }

    /**
     * Stores the pad for onTrigger and setGlowPadVisibility and makes this object its trigger
     * listener; view must not be null.
     */
    public final void setGlowPad(GlowPadView view) {
        glowPad = view;
        view.setOnTriggerListener(this);
    }

    /**
     * With an audio state from applyIndicatorState, each button is enabled only if requested and
     * that audio feature allows it: e.g. event true with speakerphoneAvailable false leaves
     * speaker disabled while mute follows muteEnabled.
     */
    public final void setSpeakerMuteEnabled(boolean event) {
        if (indicatorState == null) {
            speakerButton.setEnabled(event);
            muteButton.setEnabled(event);
            return;
        }
        speakerButton.setEnabled(indicatorState.speakerphoneAvailable && event);
        muteButton.setEnabled(indicatorState.muteEnabled && event);
    }

    /**
     * Enabled and activated are switched together for the dialpad, hold and more buttons; speaker
     * and mute are handled separately by setSpeakerMuteEnabled.
     */
    public final void setMenuButtonsEnabled(boolean event) {
        dialpadButton.setEnabled(event);
        dialpadButton.setActivated(event);
        holdButton.setEnabled(event);
        holdButton.setActivated(event);
        moreButton.setEnabled(event);
        moreButton.setActivated(event);
    }

    /**
     * Does nothing until setGlowPad has stored a pad, so updateCalls can call it on screens
     * without one.
     */
    public final void setGlowPadVisibility(int visibility) {
        if (glowPad == null) {
            return;
        }
        glowPad.setVisibility(visibility);
    }

    public final void setCallControlVisible(boolean visible) {
        callControl.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips between VISIBLE and INVISIBLE; a GONE view counts as hidden and so becomes VISIBLE.
     * INVISIBLE keeps the view's space in the layout.
     */
    private static void toggleVisibility(TextView object) {
        setTextVisibility(object, isHidden(object));
    }

    public static void setTextVisibility(TextView object, boolean visible) {
        object.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static boolean isVisible(TextView object) {
        return object.getVisibility() == View.VISIBLE;
    }

    public static boolean isHidden(TextView object) {
        return !isVisible(object);
    }

    /**
     * Redraws the screen for a new call list. groupId is passed to the registry to test whether
     * that group has several active calls, and callCount is stored for the secondary-area checks.
     * The hold and video flags come from every listed call, uiState and callLogState from the last
     * non-null one, and the labels, statuses and timers from the list after sorting.
     */
    public final void updateCalls(int groupId, List<CallData> newCalls, int callCount) {
        this.callCount = callCount;
        // The caller's list is kept by reference, not copied, and the sort below reorders it in
        // place.
        calls = newCalls;
        CallData localCall = null;
        boolean callFound = false;
        boolean keepControlsHidden = false;
        // With an empty list or a negative groupId nothing below is recomputed; localCall stays
        // null and the waiting path after this block runs.
        if (ValueChecks.hasListItems(calls) && groupId >= 0) {
            // Reset on each update so a call that left hold or video no longer counts.
            hasVideoCall = false;
            hasCallOnHold = false;
            hasMultipleCallsInGroup = CallRegistry.getInstance().hasMultipleActiveInGroup(groupId);
            callLimitReached = CallRegistry.getInstance().isActiveLimitReached();
            // More than one group in the registry counts as multiple calls for merging and blocks
            // video.
            hasMultipleCalls = CallRegistry.getInstance().countGroups() > 1;
            if (ValueChecks.hasListItems(calls)) {
                // Both branches assign localCall, so after the loop it is the last non-null call;
                // callFound records whether any call was encrypted and verified, which is what
                // canRevokeZrtp needs.
                for (CallData call : calls) {
                    if (call != null) {
                        if (call.isVideoActive()) {
                            hasVideoCall = true;
                        }
                        if (call.isLocalHold() || call.isRemoteHold()) {
                            hasCallOnHold = true;
                        }
                        if (call.encrypted && call.verified) {
                            callFound = true;
                            localCall = call;
                        } else {
                            localCall = call;
                        }
                    }
                }
            }
            // With callCount 0 the flags, the more button and the state handling keep their
            // previous values, even if localCall was found.
            if (callCount > 0) {
                // Example: multiple calls supported, limit not reached and no video call gives
                // canAddCall true; the same with one video call gives false. canStartVideo needs
                // video support, no video or held call, one call in the group and only one group.
                canAddCall = multipleCallsSupported && !callLimitReached && !hasVideoCall;
                canMerge = multipleCallsSupported && hasMultipleCalls;
                canTransfer = transferSupported && !hasMultipleCallsInGroup;
                canStartVideo = videoSupported && !hasVideoCall && !hasCallOnHold && !hasMultipleCallsInGroup && !hasMultipleCalls;
                // Switching camera and stopping video need an existing video call on a single
                // group with nothing on hold, so both flags always share this value.
                boolean canSwitch = videoSupported && hasVideoCall && !hasMultipleCalls && !hasCallOnHold;
                canSwitchCamera = canSwitch;
                canStopVideo = canSwitch;
                canRevokeZrtp = encryptionEnabled && callFound;
                // canSwitchCamera is not tested here, but it equals canStopVideo, so the more
                // button shows exactly when at least one menu item will remain after onClick
                // removes the disabled ones.
                if (canAddCall || canMerge || canTransfer || canStartVideo || canStopVideo || canRevokeZrtp) {
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.GONE);
                }
                if (localCall != null) {
                    // State numbers match the labels in getCallStateText: 0 null, 1 calling, 2
                    // incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected.
                    switch (localCall.state) {
                        // State 0 has no break and falls into the state 6 handling, so both end in
                        // STATE_WAITING with the pad hidden.
                        case 0: {
                            Logger.logInfo(this, "Call State: NULL");
                        }
                        case 6: {
                            Logger.logInfo(this, "Call State: DISCONNECTED");
                            uiState = STATE_WAITING;
                            setGlowPadVisibility(View.GONE);
                            break;
                        }
                        // Unlike the other cases this writes callLogState even when it is already
                        // set.
                        case 1: {
                            Logger.logInfo(this, "Call State: CALLING");
                            uiState = STATE_ACTIVE;
                            callLogState = 1;
                            showEndCallButton();
                            break;
                        }
                        case 2: {
                            Logger.logInfo(this, "Call State: INCOMING");
                            uiState = STATE_IDLE;
                            // callLogState is written only while it is still -1, so it keeps the
                            // first ringing kind seen. Cases 4 and 5 later change a 3 into a 2
                            // once the call connects.
                            if (callLogState == -1) {
                                callLogState = 2;
                            }
                            setGlowPadVisibility(View.VISIBLE);
                            break;
                        }
                        // State 3 marks the call as early and falls through into default, which
                        // handles it by direction.
                        case 3: {
                            Logger.logInfo(this, "Call State: EARLY");
                            incomingEarly = true;
                        }
                        // Reached from state 3 and from any state value outside 0 to 6. Both
                        // branches end in break, so control never runs on into case 4 below.
                        default: {
                            Logger.logInfo(this, "Call State: DEFAULT");
                            // Incoming: the glow pad is shown for answering; an early call keeps
                            // callControl hidden and sets keepControlsHidden so the step after the
                            // switch does not show it again.
                            if (localCall.incoming) {
                                uiState = STATE_IDLE;
                                Logger.logInfo(this, "inComingCallEarly: %b", Boolean.valueOf(incomingEarly));
                                if (callLogState == -1) {
                                    callLogState = 3;
                                }
                                if (incomingEarly) {
                                    callControl.setVisibility(View.GONE);
                                    keepControlsHidden = true;
                                } else {
                                    callControl.setVisibility(View.VISIBLE);
                                }
                                setGlowPadVisibility(View.VISIBLE);
                                break;
                            } else {
                                uiState = STATE_ACTIVE;
                                if (callLogState == -1) {
                                    callLogState = 1;
                                }
                                setGlowPadVisibility(View.GONE);
                                showEndCallButton();
                                callControl.setVisibility(View.VISIBLE);
                                setSpeakerMuteEnabled(true);
                                break;
                            }
                        }
                        // The 3-to-2 step below turns an early incoming call's log kind into 2
                        // once it connects; menu buttons stay disabled until state 5.
                        case 4: {
                            Logger.logInfo(this, "Call State: CONNECTING");
                            uiState = STATE_ACTIVE;
                            if (callLogState == -1) {
                                callLogState = 1;
                            }
                            if (callLogState == 3) {
                                callLogState = 2;
                            }
                            setGlowPadVisibility(View.GONE);
                            showEndCallButton();
                            setSpeakerMuteEnabled(true);
                            setMenuButtonsEnabled(false);
                            break;
                        }
                        // Only this state enables the dialpad, hold and more buttons.
                        case 5: {
                            Logger.logInfo(this, "Call State: CONFIRMED");
                            if (callLogState == -1) {
                                callLogState = 1;
                            }
                            if (callLogState == 3) {
                                callLogState = 2;
                            }
                            uiState = STATE_ACTIVE;
                            setGlowPadVisibility(View.GONE);
                            showEndCallButton();
                            callControl.setVisibility(View.VISIBLE);
                            setSpeakerMuteEnabled(true);
                            setMenuButtonsEnabled(true);
                            break;
                        }
                    }
                }
                // Shows the controls for every handled state except an early incoming call,
                // including states 0 and 6.
                if (!keepControlsHidden) {
                    setCallControlVisible(true);
                }
            }
        }
        // Reached for an empty list, a negative groupId or a list holding only nulls.
        if (localCall == null) {
            uiState = STATE_WAITING;
            callControl.setVisibility(View.VISIBLE);
            setGlowPadVisibility(View.GONE);
        }
        // Tested before the sort, so it looks at the first call in the order the caller passed.
        if (ignoreIncoming && ValueChecks.hasListItems(calls) && calls.get(0).isEstablished()) {
            ignoreIncoming = false;
        }
        // Active calls move ahead of inactive ones; Collections.sort is stable, so calls with
        // equal activity keep their relative order. The first non-null call after this becomes the
        // primary entry below.
        Collections.sort(calls, new CallOrderComparator(this));
        // An empty list leaves labels, statuses and timers as they were, since updateTimers also
        // returns at once on it.
        if (ValueChecks.isEmptyList(calls)) {
            updateTimers();
            return;
        }
        if (!ValueChecks.isEmptyList(calls)) {
            // Same pass as updateEncryptionIcons: the first non-null call fills the primary info,
            // and each later active call overwrites the secondary, so the last active one wins.
            // E.g. A, B and C all active show A as primary and C as secondary.
            boolean filledPrimary = false;
            for (CallData call : calls) {
                if (call != null) {
                    CallerInfo info = CallerInfo.lookup(this.context, call.address);
                    boolean encrypted = call.encrypted && call.verified;
                    if (!filledPrimary) {
                        setDestinationInfo(info.contactName, info.displayNumber, info.contact, true);
                        setEncryptionIcon(primaryEncryptionIcon, encrypted);
                        filledPrimary = true;
                    } else if (call.isActive()) {
                        setDestinationInfo(info.contactName, info.displayNumber, info.contact, false);
                        setEncryptionIcon(secondaryEncryptionIcon, encrypted);
                    }
                }
            }
            // A count of 1 or less clears the secondary slot; setDestinationInfo with all nulls
            // hides its layout.
            if (this.callCount <= 1) {
                setDestinationInfo(null, null, null, false);
            }
        }
        // Same pass as updateStatusTexts, for the status lines.
        if (!ValueChecks.isEmptyList(calls)) {
            boolean filledPrimary = false;
            for (CallData call : calls) {
                if (call != null) {
                    if (!filledPrimary) {
                        primaryStatusText.setText(getCallStateText(call));
                        filledPrimary = true;
                    } else if (call.isActive()) {
                        secondaryStatusText.setText(getCallStateText(call));
                    }
                }
            }
            if (this.callCount <= 1) {
                secondaryStatusText.setText(null);
            }
        }
        updateTimers();
    }

    private void setCallListener(CallActionListener listener) {
        this.callListener = listener;
    }

    /**
     * Actions are dropped when no listener is set; callListener is a public field as well as being
     * set through setCallListener.
     */
    private void notifyListener(CallAction action) {
        if (this.callListener != null) {
            this.callListener.onCallAction(action);
        }
    }

    /**
     * Checks isShown first so show() is not repeated on a button already in view.
     */
    public final void showEndCallButton() {
        if (!endCallButton.isShown()) {
            endCallButton.show();
        }
    }

    /**
     * Each toggle button picks its action from its indicator before flipping it: e.g. with
     * muteIndicator invisible a tap sends CALL_MUTE and then shows the indicator.
     * applyIndicatorState may later reset the mute and speaker indicators from the audio state;
     * the hold indicator changes only here.
     */
    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_in_call_end_call: {
                // CALL_END is sent only after the hide animation reports the button hidden, not on
                // the tap itself.
                endCallButton.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public final void onHidden(FloatingActionButton object) {
                        super.onHidden(object);
                        notifyListener(CallAction.CALL_END);
                    }
                });
                break;
            }
            case R.id.holdButton: {
                notifyListener(isHidden(holdIndicator) ? CallAction.CALL_HOLD : CallAction.CALL_UNHOLD);
                toggleVisibility(holdIndicator);
                break;
            }
            case R.id.muteButton: {
                notifyListener(isHidden(muteIndicator) ? CallAction.CALL_MUTE : CallAction.CALL_UNMUTE);
                toggleVisibility(muteIndicator);
                break;
            }
            case R.id.speakerButton: {
                notifyListener(isHidden(speakerIndicator) ? CallAction.SPEAKER_ON : CallAction.SPEAKER_OFF);
                toggleVisibility(speakerIndicator);
                break;
            }
            case R.id.dialpadButton: {
                notifyListener(CallAction.DIALPAD_ON);
                break;
            }
            case R.id.moreButton: {
                // A fresh menu is built on each tap from the full resource, then each item whose
                // flag from the last updateCalls is false is removed.
                PopupMenu popupMenu = new PopupMenu(context, moreButton);
                popupMenu.getMenuInflater().inflate(R.menu.call_more_actions, popupMenu.getMenu());
                if (!canAddCall) {
                    popupMenu.getMenu().removeItem(R.id.addCall);
                }
                if (!canMerge) {
                    popupMenu.getMenu().removeItem(R.id.mergeCall);
                }
                if (!canTransfer) {
                    popupMenu.getMenu().removeItem(R.id.transferCall);
                }
                if (!canStartVideo) {
                    popupMenu.getMenu().removeItem(R.id.startVideo);
                }
                if (!canStopVideo) {
                    popupMenu.getMenu().removeItem(R.id.stopVideo);
                }
                if (!canSwitchCamera) {
                    popupMenu.getMenu().removeItem(R.id.switchCamera);
                }
                if (!canRevokeZrtp) {
                    popupMenu.getMenu().removeItem(R.id.revokeZRTP);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem object) {
                        switch (object.getItemId()) {
                            case R.id.addCall: {
                                notifyListener(CallAction.CALL_ADD);
                                break;
                            }
                            case R.id.mergeCall: {
                                notifyListener(CallAction.CALL_MERGE);
                                break;
                            }
                            case R.id.transferCall: {
                                notifyListener(CallAction.CALL_TRANSFER);
                                break;
                            }
                            case R.id.startVideo: {
                                notifyListener(CallAction.VIDEO_START);
                                break;
                            }
                            case R.id.stopVideo: {
                                notifyListener(CallAction.VIDEO_STOP);
                                break;
                            }
                            case R.id.switchCamera: {
                                notifyListener(CallAction.VIDEO_SWITCH_CAMERA);
                                break;
                            }
                            case R.id.revokeZRTP: {
                                notifyListener(CallAction.ZRTP_REVOKE);
                                break;
                            }
                        }
                        // Returns true for every item, including ids not listed, so PopupMenu
                        // treats each click as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        }
    }

    /**
     * Incoming means STATE_IDLE here, which updateCalls sets for ringing incoming calls and which
     * is also the value after construction.
     */
    public final boolean isIncomingState() {
        return uiState == STATE_IDLE;
    }

    private boolean isActiveState() {
        return uiState == STATE_ACTIVE;
    }

    private boolean isEndedState() {
        return uiState == STATE_WAITING;
    }

    /**
     * Stores the audio state for setSpeakerMuteEnabled and sets the indicators straight from it,
     * replacing any flip made by onClick; indicator must not be null. INVISIBLE keeps each
     * indicator's space in the layout.
     */
    public final void applyIndicatorState(SipCallAudio indicator) {
        indicatorState = indicator;
        if (indicator.microphoneMuted) {
            muteIndicator.setVisibility(View.VISIBLE);
        } else {
            muteIndicator.setVisibility(View.INVISIBLE);
        }
        if (indicator.speakerphoneOn) {
            speakerIndicator.setVisibility(View.VISIBLE);
        } else {
            speakerIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the secondary layout mode while this screen holds more than one call.
     */
    public final void setUiMode() {
        uiMode = callCount > 1 ? MODE_SECONDARY : MODE_DEFAULT;
    }

    private int getCallLogState() {
        return callLogState;
    }

    private void setIgnoreIncoming(boolean value) {
        ignoreIncoming = value;
    }

    /**
     * Fills the caller info and encryption icons the same way updateCalls does, but without
     * sorting or recomputing anything, so it uses the order left by the last sort.
     */
    private void updateEncryptionIcons() {
        if (ValueChecks.isEmptyList(calls)) {
            return;
        }
        boolean filledPrimary = false;
        for (CallData call : calls) {
            if (call != null) {
                CallerInfo info = CallerInfo.lookup(context, call.address);
                boolean encrypted = call.encrypted && call.verified;
                if (!filledPrimary) {
                    setDestinationInfo(info.contactName, info.displayNumber, info.contact, true);
                    setEncryptionIcon(primaryEncryptionIcon, encrypted);
                    filledPrimary = true;
                } else if (call.isActive()) {
                    setDestinationInfo(info.contactName, info.displayNumber, info.contact, false);
                    setEncryptionIcon(secondaryEncryptionIcon, encrypted);
                }
            }
        }
        if (callCount <= 1) {
            setDestinationInfo(null, null, null, false);
        }
    }

    /**
     * With encryption disabled the icon is hidden whatever isEncrypted says; otherwise it picks
     * the encrypted or not-encrypted drawable.
     */
    public final void setEncryptionIcon(ImageView imageView, boolean isEncrypted) {
        if (encryptionEnabled) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, isEncrypted ? R.drawable.call_encrypted : R.drawable.call_not_encrypted));
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void clearDestinationInfo() {
        setDestinationInfo(null, null, null, false);
    }

    /**
     * Only the secondary slot is shown or hidden here, and only all three arguments null hide it.
     * Names equal per textEquals give one line, plus the unknown-caller subtitle when there is no
     * contact and the config asks for it. E.g. contactName Ann and displayName 100 show Ann over
     * 100, unless the contact is hidden and isShowXmppPhoneNumber is false. A number alone gets
     * the unknown-caller subtitle if configured; a name alone sets no subtitle.
     */
    public final void setDestinationInfo(String contactName, String displayName, ContactRecord contact, boolean primary) {
        if (!primary) {
            if (contactName == null && displayName == null && contact == null) {
                secondaryInfoLayout.setVisibility(View.GONE);
            } else {
                secondaryInfoLayout.setVisibility(View.VISIBLE);
            }
        }
        if (ValueChecks.textEquals(contactName, displayName)) {
            setNameText(displayName, primary);
            if (contact == null && AppConfig.getInstance().isShowUnknownCaller()) {
                setSubtitleText(this.context.getString(R.string.caller_unknown), primary);
            }
        } else {
            if (ValueChecks.hasText(contactName) && ValueChecks.hasText(displayName)) {
                setNameText(contactName, primary);
                boolean hideXmppPhoneNumber = false;
                if (contact != null && contact.hidden && !AppConfig.getInstance().isShowXmppPhoneNumber()) {
                    hideXmppPhoneNumber = true;
                }
                if (!hideXmppPhoneNumber) {
                    setSubtitleText(displayName, primary);
                }
            } else if (ValueChecks.hasText(displayName)) {
                setNameText(displayName, primary);
                if (AppConfig.getInstance().isShowUnknownCaller()) {
                    setSubtitleText(this.context.getString(R.string.caller_unknown), primary);
                }
            } else if (ValueChecks.hasText(contactName)) {
                setNameText(contactName, primary);
            }
        }
    }

    private CharSequence getPrimaryInfoText() {
        return primaryInfoOneText.getText();
    }

    /**
     * Routes the name to the primary or secondary first line; setSubtitleText does the same for
     * the second line.
     */
    private void setNameText(String name, boolean primary) {
        if (primary) {
            primaryInfoOneText.setText(name);
        } else {
            secondaryInfoOneText.setText(name);
        }
    }

    private void setSubtitleText(String subtitle, boolean primary) {
        if (primary) {
            primaryInfoTwoText.setText(subtitle);
        } else {
            secondaryInfoTwoText.setText(subtitle);
        }
    }

    public final void setPrimaryName(String name) {
        primaryInfoOneText.setText(name);
    }

    /**
     * The primary timer follows the first non-null call; each later active call reshows the
     * secondary timer and points it at itself, so the last one wins, as with the caller info. With
     * callCount 1 or less the secondary timer is stopped and hidden by passing a null call.
     */
    public final void updateTimers() {
        if (ValueChecks.isEmptyList(calls)) {
            return;
        }
        boolean filledPrimary = false;
        for (CallData call : calls) {
            if (call != null) {
                if (!filledPrimary) {
                    updateChronometer(primaryTimer, call);
                    filledPrimary = true;
                } else if (call.isActive()) {
                    secondaryTimerLayout.setVisibility(View.VISIBLE);
                    updateChronometer(secondaryTimer, call);
                }
            }
        }
        if (callCount <= 1) {
            secondaryTimerLayout.setVisibility(View.GONE);
            updateChronometer(secondaryTimer, null);
        }
    }

    /**
     * The base is set from the call's start time before start, so the shown time counts from that
     * base. A call that never connected has no start time (baseTime 0) and shows no time. Unknown
     * states only have their base set.
     */
    private void updateChronometer(Chronometer object, CallData call) {
        // Chronometer shows elapsedRealtime minus base, so the shown time is right only if
        // baseTime is on that clock. States 0 and 6 freeze the time in view, states 1 to 4 keep it
        // running but hidden, and state 5 shows it running.
        if (call != null && call.baseTime != 0) {
            object.setBase(call.baseTime);
            switch (call.state) {
                case 0:
                case 6: {
                    object.stop();
                    object.setVisibility(View.VISIBLE);
                    object.setTextColor(stoppedTimerColor);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    object.setVisibility(View.GONE);
                    object.start();
                    break;
                }
                case 5: {
                    object.start();
                    object.setVisibility(View.VISIBLE);
                    object.setTextColor(activeTimerColor);
                    break;
                }
            }
            return;
        }
        // No call, or one that never connected, stops and hides the timer.
        object.stop();
        object.setVisibility(View.GONE);
    }

    /**
     * Starts OngoingCallNotification through the thread pool with the current primary name text
     * and the contact's sourceType, or -1 without a contact; any exception is printed and dropped.
     */
    private void lookupCallerInfo(CallerInfo object) {
        try {
            AsyncTaskExecutor.executeOnThreadPool(new OngoingCallNotification(primaryInfoOneText.getText().toString(), object.contact != null ? object.contact.sourceType : -1), new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pass as the status loop in updateCalls, without sorting first.
     */
    private void updateStatusTexts() {
        if (ValueChecks.isEmptyList(calls)) {
            return;
        }
        boolean didPrimary = false;
        for (CallData call : calls) {
            if (call != null) {
                if (!didPrimary) {
                    primaryStatusText.setText(getCallStateText(call));
                    didPrimary = true;
                } else if (call.isActive()) {
                    secondaryStatusText.setText(getCallStateText(call));
                }
            }
        }
        if (callCount <= 1) {
            secondaryStatusText.setText(null);
        }
    }

    /**
     * call must not be null; unlisted state values give an empty string rather than an error.
     */
    public final String getCallStateText(CallData call) {
        switch (call.state) {
            case 0: {
                return this.context.getString(R.string.call_state_null);
            }
            case 1: {
                return this.context.getString(R.string.call_state_calling);
            }
            case 2: {
                return this.context.getString(R.string.call_state_incoming);
            }
            case 3: {
                return this.context.getString(R.string.call_state_early);
            }
            case 4: {
                return this.context.getString(R.string.call_state_connecting);
            }
            case 5: {
                return this.context.getString(R.string.call_state_confirmed);
            }
            case 6: {
                return this.context.getString(R.string.call_state_disconnected);
            }
            default: {
                return "";
            }
        }
    }
}
