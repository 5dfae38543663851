package com.bribevik.sip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.activities.DialpadActivity;
import com.bribevik.sip.gui.widget.dialpad.DialpadKeyButton;
import com.bribevik.sip.gui.widget.glowpad.GlowPadView;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.ServiceEvent;

import net.vtr.softphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.PjsuaStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AppConfig;
import unnamed.AppTestState;
import unnamed.AppSettings;
import unnamed.CallHistoryDao;
import unnamed.CallRegistry;
import unnamed.EventBus;
import unnamed.MessageRecord;
import unnamed.SipCallAudio;
import unnamed.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls placed from the dialpad and rung by the pjsua stand-in, shown on the call screen
 * and driven by its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsScreenTest {

    /**
     * Call-state numbers compared with what PjsuaStandIn.getCallState returns; MEDIA_LOCAL_HOLD is
     * the getMediaStatus value for a call this side has put on hold.
     */
    private static final int CALLING = 1, EARLY = 3, CONFIRMED = 5, DISCONNECTED = 6;
    private static final int MEDIA_LOCAL_HOLD = 2;

    private Application app;
    private ServiceController<VoipService> voip;

    @Before
    public void setUp() {
        PjsuaStandIn.reset();
        app = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setAccountCreated(true);
        AppSettings settings = AppSettings.getInstance();
        settings.setString("sip_uri_scheme", "sip");
        settings.setString("sip_username", "alice");
        settings.setString("sip_password", "secret");
        settings.setString("sip_server", "127.0.0.1");
        settings.setString("network_transport_type", "UDP");
        settings.setBoolean("account_active", true);
        settings.setBoolean("support_hold_calls", true);
        settings.setBoolean("support_transfer_calls", true);
        settings.setBoolean("support_multiple_calls", false);
        settings.started.set(true);
        // Clearing the static registry keeps a registry left by an earlier test from being reused.
        CallRegistry.instance = null;
        // The microphone permission is granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // VoipService as the app starts it, bound to whoever binds it
        voip = Robolectric.buildService(VoipService.class, new Intent(app, VoipService.class)).create().startCommand(0, 1);
        // Any bindService for VoipService's component is answered with this instance's binder, so
        // activities built later talk to this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoipService.class),
                voip.get().onBind(new Intent(app, VoipService.class)));
        await(() -> PjsuaStandIn.isRegistered(0));
        // the stack announces call screens at most once per 2 s of uptime
        idle(3);
    }

    @After
    public void tearDown() {
        // the remote parties hang up, then the app stops SIP with a SIP_STOP service event
        for (int callId : PjsuaStandIn.getCallIds()) {
            PjsuaStandIn.remoteHangup(callId);
        }
        await(() -> PjsuaStandIn.getCallIds().isEmpty());
        EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_STOP));
        for (int i = 0; i < 500 && PjsuaStandIn.isStarted(); i++) {
            idle(0);
            sleep();
        }
        voip.destroy();
        PjsuaStandIn.reset();
    }

    @Test
    public void numbersTypedOnTheDialpadAreCalledConnectedAndHungUpOneAfterTheOther() {
        // five calls in a row; the stand-in gives each the id of the call that ended before it
        for (int n = 1; n <= 5; n++) {
            ActivityController<DialpadActivity> dialpadController = Robolectric.buildActivity(DialpadActivity.class,
                    new Intent(app, DialpadActivity.class).putExtra("extra_phone_type", "CALL_START_INTERNAL")).setup();
            // The extra_phone_type value CALL_START_INTERNAL opens the dialpad for starting a
            // call.
            DialpadActivity dialpad = dialpadController.get();
            idle(1);
            // Seven key presses must add up to 4930123 in the digits field.
            press(dialpad, R.id.four, R.id.nine, R.id.three, R.id.zero, R.id.one, R.id.two, R.id.three);
            assertEquals("4930123", ((TextView) dialpad.findViewById(R.id.digits)).getText().toString());
            dialpad.findViewById(R.id.fab_phone).performClick();
            idle(1);
            // The green button only asks for CallScreenActivity to be started; Robolectric records
            // that request, and the test builds the screen from the recorded intent.
            Intent callIntent = shadowOf(dialpad).getNextStartedActivity();
            assertEquals(CallScreenActivity.class.getName(), callIntent.getComponent().getClassName());

            ActivityController<CallScreenActivity> controller = Robolectric.buildActivity(CallScreenActivity.class, callIntent).setup();
            CallScreenActivity screen = controller.get();
            idle(2);
            // Exactly one call must exist before its id is read and its remote URI checked.
            await(() -> PjsuaStandIn.getCallIds().size() == 1);
            int callId = PjsuaStandIn.getCallIds().get(0);
            assertTrue(PjsuaStandIn.getRemoteUri(callId).contains("4930123"));
            await(() -> text(screen, R.id.tvCallStatus).equals(app.getString(R.string.call_state_calling)));

            // The far side answers, which must turn the screen's status to confirmed and show the
            // timer.
            PjsuaStandIn.remoteAnswer(callId);
            await(() -> text(screen, R.id.tvCallStatus).equals(app.getString(R.string.call_state_confirmed)));
            assertTrue(text(screen, R.id.tvDestinationPrimaryInfoOne).replaceAll("[^0-9]", "").contains("4930123"));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.timerPrimary).getVisibility());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(notifications).getNotification(2983746)); // the ongoing-call notification

            screen.findViewById(R.id.fab_in_call_end_call).performClick();
            await(() -> PjsuaStandIn.getCallIds().isEmpty() && screen.isFinishing());
            controller.close();
            dialpadController.close();
            // n is copied into an effectively final variable for the lambda; the history must grow
            // by one record for each finished call, five in all.
            int calls = n;
            await(() -> CallHistoryDao.loadRecords(app).size() == calls);
            assertTrue(CallHistoryDao.loadRecords(app).get(0).isOutgoing());
        }
    }

    @Test
    public void digitsLeftOnTheDialpadAreBackWhenItOpensAgain() {
        Intent intent = new Intent(app, DialpadActivity.class).putExtra("extra_phone_type", "CALL_START_INTERNAL");
        ActivityController<DialpadActivity> first = Robolectric.buildActivity(DialpadActivity.class, intent).setup();
        idle(1);
        press(first.get(), R.id.four, R.id.nine);
        // Closing destroys the first dialpad; a new instance with the same intent must show the
        // same "49".
        first.close();

        ActivityController<DialpadActivity> again = Robolectric.buildActivity(DialpadActivity.class, intent).setup();
        await(() -> "49".equals(text(again.get(), R.id.digits)));
        again.close();
        // Reset afterwards so state this test left in the session singleton does not reach later
        // tests.
        UserSession.instance = null;
    }

    @Test
    public void anEmergencyNumberGoesToTheSystemDialer() {
        // With redirection on, 112 must leave the app as ACTION_DIAL with tel:112 instead of
        // becoming a SIP call.
        AppConfig.getInstance().setBooleanById(R.bool.redirect_emergency_calls_to_default_dialer, true);
        DialpadActivity dialpad = Robolectric.buildActivity(DialpadActivity.class,
                new Intent(app, DialpadActivity.class).putExtra("extra_phone_type", "CALL_START_INTERNAL")).setup().get();
        idle(1);
        press(dialpad, R.id.one, R.id.one, R.id.two);
        dialpad.findViewById(R.id.fab_phone).performClick();
        idle(1);
        Intent dial = shadowOf(dialpad).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    @Test
    public void anIncomingCallIsAnsweredAndASecondOneIsRejectedBusy() {
        // on Wi-Fi, the setting for calls over mobile data does not apply
        AppConfig.getInstance().setBooleanById(R.bool.use_gsm_data_call, false);
        AppTestState.connect(ConnectivityManager.TYPE_WIFI);
        int first = PjsuaStandIn.incomingCall(0, "\"Bob\" <sip:4930100002@127.0.0.1>", false);
        CallScreenActivity screen = launchAnnouncedCallScreen();
        GlowPadView glowPad = screen.findViewById(R.id.incomingCallOverlay);
        // The drag needs the pad to be laid out, so a width above zero is awaited as well as
        // visibility.
        await(() -> glowPad.getVisibility() == View.VISIBLE && glowPad.getWidth() > 0);
        // While ringing, the call is in the EARLY state.
        assertEquals(EARLY, PjsuaStandIn.getCallState(first));
        // the ringing screen shows the answer pad alone, without the in-call control row
        assertEquals(View.GONE, screen.findViewById(R.id.callControl).getVisibility());

        dragHandle(glowPad, 0); // handle 0 answers
        await(() -> PjsuaStandIn.getCallState(first) == CONFIRMED);
        await(() -> text(screen, R.id.tvCallStatus).equals(app.getString(R.string.call_state_confirmed)));

        int second = PjsuaStandIn.incomingCall(0, "sip:4930100003@127.0.0.1", false);
        // support_multiple_calls is false (set in setUp), so a second call during a confirmed one
        // must be refused with 486, SIP's Busy Here, while the first stays confirmed.
        await(() -> PjsuaStandIn.getLastStatus(second) == 486);
        assertEquals(CONFIRMED, PjsuaStandIn.getCallState(first));
    }

    @Test
    public void anUnansweredIncomingCallPostsTheMissedCallNotificationAndIsLogged() {
        int call = PjsuaStandIn.incomingCall(0, "sip:4930100004@127.0.0.1", false);
        CallScreenActivity screen = launchAnnouncedCallScreen();
        await(() -> screen.findViewById(R.id.incomingCallOverlay).getVisibility() == View.VISIBLE);

        // The caller hangs up before any answer.
        PjsuaStandIn.remoteHangup(call);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Both the notification and the history record arrive asynchronously, so the test waits
        // for both together.
        await(() -> shadowOf(notifications).size() > 0 && CallHistoryDao.loadRecords(app).size() == 1);
        MessageRecord logged = CallHistoryDao.loadRecords(app).get(0);
        assertTrue(logged.isMissed());
        // The logged call is missed and not yet marked seen.
        assertFalse(logged.seen);
    }

    @Test
    public void inCallControlsReachTheStandIn() {
        PjsuaStandIn.setOutgoingResponse(200);
        CallScreenActivity screen = callConfirmed("4930100005");
        int callId = PjsuaStandIn.getCallIds().get(0);
        // Controls are used only once the hold button is enabled.
        await(() -> screen.findViewById(R.id.holdButton).isEnabled());

        // mute and speaker
        screen.findViewById(R.id.muteButton).performClick();
        // Muting must show up in the service's call audio as microphoneMuted.
        await(() -> voipAudio().microphoneMuted);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.muteIndicator).getVisibility());
        screen.findViewById(R.id.speakerButton).performClick();
        AudioManager audioManager = (AudioManager) app.getSystemService(Activity.AUDIO_SERVICE);
        await(audioManager::isSpeakerphoneOn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.speakerIndicator).getVisibility());

        // DTMF from the in-call keypad
        screen.findViewById(R.id.dialpadButton).performClick();
        idle(1);
        screen.findViewById(R.id.five).performClick();
        screen.findViewById(R.id.pound).performClick();
        await(() -> "5#".equals(PjsuaStandIn.getDtmfDigits(callId)));

        // hold and resume
        screen.findViewById(R.id.holdButton).performClick();
        // The first click must put the call on local hold, and the second must take it off.
        await(() -> PjsuaStandIn.getMediaStatus(callId) == MEDIA_LOCAL_HOLD);
        screen.findViewById(R.id.holdButton).performClick();
        await(() -> PjsuaStandIn.getMediaStatus(callId) != MEDIA_LOCAL_HOLD);

        // blind transfer to a number typed on the dialpad
        clickMoreAction(screen, R.id.transferCall);
        // Transfer opens the dialpad for a result; the test feeds back the chosen number under
        // CALL_TRANSFER_RESULT.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DialpadActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("CALL_TRANSFER_RESULT", "4930100006"));
        assertTrue(transferTargetOf(callId).contains("4930100006"));
        // A completed transfer must close the call screen.
        await(screen::isFinishing);
    }

    private static SipCallAudio voipAudio() {
        try {
            return VoipService.getCallAudio();
        } catch (Exception e) {
            // Any exception from getCallAudio fails the test as an AssertionError, which lets this
            // helper run inside await's lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void anAddedCallAMergeAndVideoReachTheStandIn() {
        // Up to three concurrent calls, video allowed but not offered on outgoing calls, so the
        // first call starts audio-only.
        AppSettings.getInstance().setBoolean("support_multiple_calls", true);
        AppSettings.getInstance().setInt("supported_count_concurrent_calls", 3);
        AppSettings.getInstance().setBoolean("use_video", true);
        AppSettings.getInstance().setBoolean("vid_offer_on_outgoing_call", false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PjsuaStandIn.setOutgoingResponse(200);
        CallScreenActivity screen = callConfirmed("4930100005");
        int first = PjsuaStandIn.getCallIds().get(0);
        await(() -> screen.findViewById(R.id.moreButton).isEnabled());

        // a second call added from the dialpad talks with the first in the conference bridge
        clickMoreAction(screen, R.id.addCall);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The add-call dialpad is opened in CALL_ADD mode, and its result comes back under
        // CALL_ADD_RESULT.
        assertEquals("CALL_ADD", pick.getStringExtra("extra_phone_type"));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("CALL_ADD_RESULT", "4930100007"));
        await(() -> PjsuaStandIn.getCallIds().size() == 2
                && PjsuaStandIn.getCallState(PjsuaStandIn.getCallIds().get(1)) == CONFIRMED);
        int second = PjsuaStandIn.getCallIds().get(1);
        // Links are read as "from->to" between conference slots; for example, calls 0 and 1 give
        // "1->2".
        await(() -> PjsuaStandIn.getConfLinks().contains(slot(first) + "->" + slot(second)));

        // a third call answered on its own screen holds the others; merging joins all three
        int third = PjsuaStandIn.incomingCall(0, "sip:4930100008@127.0.0.1", false);
        CallScreenActivity other = launchAnnouncedCallScreen();
        GlowPadView glowPad = other.findViewById(R.id.incomingCallOverlay);
        await(() -> glowPad.getVisibility() == View.VISIBLE && glowPad.getWidth() > 0);
        dragHandle(glowPad, 0);
        // Answering the third call must put the first one on local hold.
        await(() -> PjsuaStandIn.getCallState(third) == CONFIRMED && PjsuaStandIn.getMediaStatus(first) == MEDIA_LOCAL_HOLD);
        await(() -> other.findViewById(R.id.moreButton).isEnabled());
        clickMoreAction(other, R.id.mergeCall);
        // Merging must take the first call off hold and link both earlier calls to the third.
        await(() -> PjsuaStandIn.getMediaStatus(first) != MEDIA_LOCAL_HOLD
                && PjsuaStandIn.getConfLinks().contains(slot(first) + "->" + slot(third))
                && PjsuaStandIn.getConfLinks().contains(slot(second) + "->" + slot(third)));

        // back to one call: video starts on it and shows
        PjsuaStandIn.remoteHangup(second);
        PjsuaStandIn.remoteHangup(third);
        await(() -> PjsuaStandIn.getCallIds().size() == 1);
        // the controls offer video once the screen has seen the other calls end
        await(() -> {
            other.findViewById(R.id.moreButton).performClick();
            return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.startVideo) != null;
        });
        clickMoreAction(other, R.id.startVideo);
        await(() -> PjsuaStandIn.getVideoDirection(first) != 0
                && other.findViewById(R.id.videoSurfaceContainer).getVisibility() == View.VISIBLE);
        clickMoreAction(other, R.id.stopVideo);
        // back to audio: the video goes and the controls offer it again
        await(() -> PjsuaStandIn.getVideoDirection(first) == 0
                && other.findViewById(R.id.videoSurfaceContainer).getVisibility() != View.VISIBLE);
        other.findViewById(R.id.moreButton).performClick();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.startVideo));
    }

    @Test
    public void acceptingTheRemoteVideoOfferStartsVideo() {
        AppSettings.getInstance().setBoolean("use_video", true);
        AppSettings.getInstance().setBoolean("vid_offer_on_outgoing_call", false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PjsuaStandIn.setOutgoingResponse(200);
        CallScreenActivity screen = callConfirmed("4930100009");
        int callId = PjsuaStandIn.getCallIds().get(0);

        PjsuaStandIn.remoteVideoOffer(callId);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.incoming_video_call_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(screen.findViewById(R.id.videoSurfaceContainer).getVisibility() != View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(() -> PjsuaStandIn.getVideoDirection(callId) != 0
                && screen.findViewById(R.id.videoSurfaceContainer).getVisibility() == View.VISIBLE);
    }

    /** The stand-in gives call n conference slot n + 1. */
    private static int slot(int callId) {
        // For example, call 0 sits in slot 1.
        return callId + 1;
    }

    /** The REFER target, read before the stand-in drops the call that the transfer ended. */
    private static String transferTargetOf(int callId) {
        // Up to 2000 rounds; each advances the looper 5 ms and sleeps 1 ms, returning the first
        // non-null target.
        for (int i = 0; i < 2000; i++) {
            String target = PjsuaStandIn.getTransferTarget(callId);
            if (target != null) {
                return target;
            }
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no transfer");
    }

    /** The stack starts the call screen with an implicit intent; Android resolves it to CallScreenActivity. */
    private CallScreenActivity launchAnnouncedCallScreen() {
        Intent announced = null;
        // Up to 200 rounds. Each round drains every started intent and keeps the last one carrying
        // the call_info extra, so other starts in the queue do not matter.
        for (int i = 0; i < 200 && announced == null; i++) {
            idle(0);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.hasExtra("com.bribevik.sipstack.call_info")) {
                    announced = next;
                }
            }
            sleep();
        }
        assertNotNull("no call screen announced", announced);
        // The manifest must resolve the intent to CallScreenActivity. Robolectric starts nothing
        // on its own, so the screen is then built from a copy of the intent with the class set
        // explicitly.
        List<android.content.pm.ResolveInfo> targets = app.getPackageManager().queryIntentActivities(announced, 0);
        assertEquals(CallScreenActivity.class.getName(), targets.get(0).activityInfo.name);
        ActivityController<CallScreenActivity> controller = Robolectric.buildActivity(CallScreenActivity.class,
                new Intent(announced).setClass(app, CallScreenActivity.class));
        return controller.setup().get();
    }

    /** The call screen of an outgoing call to the number, once the stand-in has confirmed it. */
    private CallScreenActivity callConfirmed(String number) {
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class,
                new Intent(app, CallScreenActivity.class).putExtra("extra_number_outgoing_call", number)).setup().get();
        // Two seconds of looper time let the screen start the call before polling for CONFIRMED.
        idle(2);
        await(() -> PjsuaStandIn.getCallIds().size() == 1
                && PjsuaStandIn.getCallState(PjsuaStandIn.getCallIds().get(0)) == CONFIRMED);
        return screen;
    }

    private static void clickMoreAction(CallScreenActivity screen, int itemId) {
        screen.findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup.getMenu().findItem(itemId));
        // The menu item listener is called through the shadow rather than by tapping the popup;
        // idle(1) then runs what the action posts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(1);
    }

    /** Drags the glow pad's centre handle onto a target: 0 right, 1 up, 2 left. */
    private static void dragHandle(GlowPadView pad, int target) {
        // r is 0.38 of the shorter side, and the target angle is target × 90°. Screen y grows
        // downward, so sin is subtracted. For example, on a 400×600 pad: centre (200, 300), r 152,
        // target 1 → (200, 148).
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        float r = Math.min(pad.getWidth(), pad.getHeight()) * 0.38f;
        float tx = cx + (float) Math.cos(Math.PI / 2 * target) * r;
        float ty = cy - (float) Math.sin(Math.PI / 2 * target) * r;
        // DOWN at the centre, then MOVE at 50 ms and UP at 100 ms on the target, all sharing the
        // same down time.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, tx, ty, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, tx, ty, 0));
    }

    /** Presses and releases the dialpad keys, as a finger does. */
    private static void press(Activity dialpad, int... keys) {
        for (int key : keys) {
            DialpadKeyButton button = dialpad.findViewById(key);
            // The key is driven by its pressed state, set and then cleared, rather than by
            // performClick.
            button.setPressed(true);
            button.setPressed(false);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(int seconds) {
        // idleFor advances the clock and runs the tasks that fall due; the extra idle runs
        // whatever those tasks posted at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in fires its callbacks on its own worker thread; their results land on the main looper. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            PjsuaStandIn.awaitIdle(500);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("condition not reached");
    }
}
