package unnamed;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bribevik.sip.gui.widget.viewpager.FixedTabsView;

import net.vtr.softphone.R;

/**
 * Controller class for input part of message detail view.
 */
@SuppressWarnings("ALL")
public final class ChatInputController2 {

    /**
     * Holds reference to the {@link Activity} the fragment is attached to.
     */
    public final Activity activity;

    /**
     * Holds reference to the {@link MessageDetailFragment2} this controller belongs to.
     */
    public final MessageDetailFragment2 fragment;

    /**
     * Holds reference to the root layout view of the fragment.
     */
    public final View rootView;

    /**
     * Container for smiley grid and tabs.
     */
    public LinearLayout smileyContainer;

    /**
     * Click area of the smiley container.
     */
    public View smileyClickContainer;

    /**
     * Delete button of the smiley tabs.
     */
    public ImageView smileyDeleteButton;

    /**
     * Container for audio controls.
     */
    public View audioContainer;

    /**
     * Status text of audio recording/playback.
     */
    public TextView audioStatusText;

    /**
     * Seeker bar showing player progress.
     */
    public SeekBar audioProgressBar;

    /**
     * Shows the maximum length of the audio track.
     */
    public TextView maxTimeText;

    /**
     * Button that sends the recorded audio file.
     */
    public Button sendAudioButton;

    /**
     * Button to control playback of audio message.
     */
    public Button playStopButton;

    /**
     * Button that toggles recording state.
     */
    public Button recStopButton;

    /**
     * Layout container of the attachment menu.
     */
    public View attachmentContainer;

    /**
     * Layout container for camera attachment icon.
     */
    public View cameraButton;

    /**
     * Layout container for video attachment icon.
     */
    public View videoButton;

    /**
     * Layout container location attachment icon.
     */
    public View locationButton;

    /**
     * Layout container for audio attachment icon.
     */
    public View audioButton;

    /**
     * Layout container for mic attachment icon.
     */
    public View micButton;

    /**
     * Layout container for gallery attachment icon.
     */
    public View galleryButton;

    /**
     * Layout container for contact attachment icon.
     */
    public View contactButton;

    /**
     * Layout container for cancel button attachment.
     */
    public View cancelButton;

    /**
     * TextView to display the camera attachment text label.
     */
    public View cameraLabel;

    /**
     * TextView to display the video attachment text label.
     */
    public View videoLabel;

    /**
     * TextView to display the location attachment text label.
     */
    public View locationLabel;

    /**
     * TextView to display the audio attachment text label.
     */
    public View audioLabel;

    /**
     * TextView to display the mic attachment text label.
     */
    public View micLabel;

    /**
     * TextView to display the gallery attachment text label.
     */
    public View galleryLabel;

    /**
     * TextView to display the contact attachment text label.
     */
    public View contactLabel;

    /**
     * TextView to display the cancel button attachment text label.
     */
    public View cancelLabel;

    /**
     * Container for all control elements of the chat buttom bar.
     */
    LinearLayout controlContainer;

    /**
     * Click area of the control elements of the chat buttom bar.
     */
    public View controlClickContainer;

    /**
     * Click area of the attachment menu.
     */
    public View attachmentClickContainer;

    /**
     * Smiley tab pager of smiley tab container.
     */
    public ViewPager smileyViewPager;

    /**
     * Smiley tabs view.
     */
    public FixedTabsView smileyTabs;

    /**
     * {@link EditText} field holding the chat message.
     */
    public EditText chatText;

    /**
     * Reference to the main layout control of the chat.
     */
    public LinearLayout chatMainLayout;

    /**
     * Holds the default text colors of the audio status text.
     */
    private ColorStateList audioTextColors;

    /**
     * Holds the drawable for the send button to be animated from attachment to send.
     */
    public final AnimatedVectorDrawableCompat attachmentToSendAnim;

    /**
     * Holds the drawable for the attachment button to be animated from send to attachment.
     */
    public final AnimatedVectorDrawableCompat sendToAttachmentAnim;

    /**
     * Whether the send button currently shows the attachment icon.
     *
     * @see #isAttachmentMode()
     */
    public boolean attachmentMode = false;

    /**
     * Imagebutton with send arrow icon.
     */
    public ImageView sendButton;

    /**
     * Holds the smiley button.
     */
    public ImageView smileyButton;

    /**
     * Distance in pixels the audio container slides in from.
     */
    private final int slideDistance;

    /**
     * Creates the controller and binds its views.
     *
     * @param rootView Handle to root {@link View} of main fragment.
     * @param fragment Handle to {@link MessageDetailFragment2}.
     */
    public ChatInputController2(final View rootView, final MessageDetailFragment2 fragment) {
        // The activity is taken from the fragment, so the controller must be built while the
        // fragment is attached. Otherwise getActivity() returns null and the dpToPixels call below
        // fails.
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.rootView = rootView;
        // 170 dp is converted once to pixels for this display. It is used as the start offset of
        // the audio slide-up, because the audio container is GONE before that animation and its
        // measured height may be 0.
        slideDistance = UiUtils.dpToPixels(170, activity.getApplicationContext());

        // Both animated icons are created once and reused. Each mode switch restarts one of them
        // rather than loading a new drawable.
        this.attachmentToSendAnim = AnimatedVectorDrawableCompat.create(activity, R.drawable.avd_anim_attachment_to_send_message);
        this.sendToAttachmentAnim = AnimatedVectorDrawableCompat.create(activity, R.drawable.avd_anim_send_message_to_attachment);


        chatMainLayout = rootView.findViewById(R.id.chatMain);
        sendButton = rootView.findViewById(R.id.ivSend);
        smileyButton = rootView.findViewById(R.id.ivAddSmiley);
        controlContainer = rootView.findViewById(R.id.llControlContainer);
        controlClickContainer = rootView.findViewById(R.id.llControlClickContainer);
        smileyViewPager = rootView.findViewById(R.id.smileyViewPager);
        smileyTabs = rootView.findViewById(R.id.smileyTabs);
        smileyContainer = rootView.findViewById(R.id.llSmileyContainer);
        smileyClickContainer = rootView.findViewById(R.id.llSmileyClickContainer);
        attachmentClickContainer = rootView.findViewById(R.id.attachment_click_container);
        chatText = rootView.findViewById(R.id.etChatText);
        smileyDeleteButton = rootView.findViewById(R.id.smileyTabsDelete);
        attachmentContainer = rootView.findViewById(R.id.attachment_container);
        cameraButton = rootView.findViewById(R.id.attachment_camera);
        videoButton = rootView.findViewById(R.id.attachment_video);
        locationButton = rootView.findViewById(R.id.attachment_location);
        audioButton = rootView.findViewById(R.id.attachment_audio);
        micButton = rootView.findViewById(R.id.attachment_mic);
        galleryButton = rootView.findViewById(R.id.attachment_gallery);
        contactButton = rootView.findViewById(R.id.attachment_contact);
        cancelButton = rootView.findViewById(R.id.attachment_cancel);
        cameraLabel = rootView.findViewById(R.id.tv_attachment_camera);
        videoLabel = rootView.findViewById(R.id.tv_attachment_video);
        locationLabel = rootView.findViewById(R.id.tv_attachment_location);
        audioLabel = rootView.findViewById(R.id.tv_attachment_audio);
        micLabel = rootView.findViewById(R.id.tv_attachment_mic);
        galleryLabel = rootView.findViewById(R.id.tv_attachment_gallery);
        contactLabel = rootView.findViewById(R.id.tv_attachment_contact);
        cancelLabel = rootView.findViewById(R.id.tv_attachment_cancel);
        smileyContainer = rootView.findViewById(R.id.llSmileyContainer);
        smileyClickContainer = rootView.findViewById(R.id.llSmileyClickContainer);
        audioContainer = rootView.findViewById(R.id.llAudioContainer);
        audioStatusText = rootView.findViewById(R.id.tvAudioStatusText);
        sendAudioButton = rootView.findViewById(R.id.tvAudioSend);
        playStopButton = rootView.findViewById(R.id.tvAudioPlayStop);
        recStopButton = rootView.findViewById(R.id.tvAudioRecStop);
        audioProgressBar = rootView.findViewById(R.id.sbAudioStatusProgress);
        elapsedTimeText = rootView.findViewById(R.id.tvProgressTime);
        maxTimeText = rootView.findViewById(R.id.tvProgressTimeMax);

        // The default colors are captured before any change, so applyAudioTextColor can restore
        // them after the status text has been recolored.
        audioTextColors = audioStatusText.getTextColors();

        // In attachment mode the send button starts with the attachment icon. Each menu item
        // follows its config flag, and gallery is enabled if either images or video are allowed.
        // Contact and cancel are always enabled.
        if (AppConfig.getInstance().isEnableChatAttachments()) {
            sendButton.setImageResource(R.drawable.vector_attachment);
            attachmentMode = true;
            setAttachmentItemEnabled(locationButton, AppConfig.getInstance().isEnableGeoAttachments());
            setAttachmentItemEnabled(audioButton, AppConfig.getInstance().isEnableAudioAttachments());
            setAttachmentItemEnabled(videoButton, AppConfig.getInstance().isEnableVideoAttachments());
            setAttachmentItemEnabled(cameraButton, AppConfig.getInstance().isEnableImageAttachments());
            setAttachmentItemEnabled(micButton, AppConfig.getInstance().isEnableAudioAttachments());
            setAttachmentItemEnabled(galleryButton, AppConfig.getInstance().isEnableImageAttachments() ||
                    AppConfig.getInstance().isEnableVideoAttachments());
            setAttachmentItemEnabled(contactButton, true);
            setAttachmentItemEnabled(cancelButton, true);
            // Labels are INVISIBLE rather than GONE so they keep their layout space.
            // showAttachmentMenu fades them in later without shifting the icons.
            cameraLabel.setVisibility(View.INVISIBLE);
            locationLabel.setVisibility(View.INVISIBLE);
            audioLabel.setVisibility(View.INVISIBLE);
            videoLabel.setVisibility(View.INVISIBLE);
            micLabel.setVisibility(View.INVISIBLE);
            galleryLabel.setVisibility(View.INVISIBLE);
            contactLabel.setVisibility(View.INVISIBLE);
            cancelLabel.setVisibility(View.INVISIBLE);
        } else {
            // Without attachments the button is a tinted send icon. attachmentMode is false, so
            // switchToSendIcon does nothing.
            sendButton.setImageResource(R.drawable.vector_send_message);
            sendButton.setColorFilter(-5723992, PorterDuff.Mode.SRC_IN);
            attachmentMode = false;
        }
    }

    /**
     * Attach click listeners of the chat UI to {@link MessageDetailFragment2}.
     */
    private void bindClickListeners() {
        // The fragment is the single click handler for every control of the input bar.
        UiUtils.setClickListeners(fragment,
                sendButton,
                smileyButton,
                smileyDeleteButton,
                chatText);

        UiUtils.setClickListeners(fragment,
                controlClickContainer,
                attachmentClickContainer,
                smileyClickContainer);

        UiUtils.setClickListeners(fragment,
                playStopButton,
                recStopButton,
                sendAudioButton);
    }

    /**
     * Show/hide smiley keyboard. If smiley keyboard is displayed, display a keyboard icon
     * to toggle back to edit mode and keyboard. If keyboard is displayed, display smiley
     * face to toggle smiley view.
     *
     * @param showSmileys Set to {@code true}
     *                    if smiley container should be
     *                    made visible.
     */
    public final void setSmileyVisible(final boolean showSmileys) {
        if (showSmileys) {
            // The height comes from preferences. If it was never stored, the default of 0 gives
            // the container zero height.
            int smileyHeight = AppConfig.getInstance().prefs.getInt("prefs_smiley_container_height", 0);
            smileyContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, smileyHeight));
            smileyContainer.setVisibility(View.VISIBLE);

            // getHeight() reflects the last layout pass, not the height just set above. If the
            // container was never laid out it is 0, and no slide is visible.
            Animation slideUpAnimation = new TranslateAnimation(0, 0, smileyContainer.getHeight(), 0);
            slideUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            slideUpAnimation.setDuration(175L);

            smileyContainer.startAnimation(slideUpAnimation);
            // While smileys are shown, the button offers a way back to the keyboard.
            smileyButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.emoji_show_keyboard));
        } else {
            smileyContainer.setVisibility((View.GONE));
            smileyButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.emoji_show_emoji));
        }
    }

    /**
     * Checks, if smiley container is visible.
     */
    public final boolean isSmileyVisible() {
        return (smileyContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Check, if attachments are enabled and update {@link #sendButton} image correspondingly.
     */
    private void refreshAttachmentMode() {
        // This re-reads AppConfig each time, so changed attachment settings take effect without
        // rebuilding the controller.
        if (AppConfig.getInstance().isEnableChatAttachments()) {
            sendButton.setImageResource(R.drawable.vector_attachment);
            attachmentMode = true;
            setAttachmentItemEnabled(locationButton, AppConfig.getInstance().isEnableGeoAttachments());
            setAttachmentItemEnabled(audioButton, AppConfig.getInstance().isEnableAudioAttachments());
            setAttachmentItemEnabled(videoButton, AppConfig.getInstance().isEnableVideoAttachments());
            setAttachmentItemEnabled(cameraButton, AppConfig.getInstance().isEnableImageAttachments());
            setAttachmentItemEnabled(micButton, AppConfig.getInstance().isEnableAudioAttachments());
            setAttachmentItemEnabled(galleryButton, AppConfig.getInstance().isEnableImageAttachments() ||
                    AppConfig.getInstance().isEnableVideoAttachments());
            setAttachmentItemEnabled(contactButton, true);
            setAttachmentItemEnabled(cancelButton, true);
            cameraLabel.setVisibility(View.INVISIBLE);
            locationLabel.setVisibility(View.INVISIBLE);
            audioLabel.setVisibility(View.INVISIBLE);
            videoLabel.setVisibility(View.INVISIBLE);
            micLabel.setVisibility(View.INVISIBLE);
            galleryLabel.setVisibility(View.INVISIBLE);
            contactLabel.setVisibility(View.INVISIBLE);
            cancelLabel.setVisibility(View.INVISIBLE);
        } else {
            sendButton.setImageResource(R.drawable.vector_send_message);
            sendButton.setColorFilter(-5723992, PorterDuff.Mode.SRC_IN);
            attachmentMode = false;
        }
    }

    /**
     * Reset audio recording/playback UI to blank or pre-recording state.
     */
    public final void resetAudioUi() {
        // Elapsed time restarts at zero. The maximum comes from the configured duration, formatted
        // as minutes and seconds.
        elapsedTimeText.setText("00:00");  // Set initial values for the elapsedTimeText.
        // Calculate and display an eye pleasing string for maximum duration time.
        maxTimeText.setText(UiUtils.formatMinutesSeconds(AppConfig.getInstance().getAudioMaxDurationMs()));
        audioStatusText.setText(R.string.message_detail_audio_pre_rec);
        applyAudioTextColor();
        recStopButton.setText(R.string.message_detail_audio_rec);
        playStopButton.setText(R.string.message_detail_audio_play);
        // Before recording, only the record button is shown, since there is nothing to play or
        // send yet.
        setAudioButtonsVisible(false,
                true,
                false);
        audioProgressBar.setProgress(0);
    }

    public TextView elapsedTimeText;

    /**
     * Toggles audio container visibility.
     *
     * @param show Set to {@code true} to make audio container visible.
     */
    public final void setAudioPanelVisible(boolean show) {
        if (show) {
            // The slide uses the fixed slideDistance, not the container height, because the
            // container is still GONE here.
            Animation slideUpAnimation = new TranslateAnimation(0, 0, slideDistance, 0);
            slideUpAnimation.setInterpolator(activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
            slideUpAnimation.setDuration(175L);

            // getCurrentFocus() can be null, and then there is no keyboard focus to hide.
            if (activity.getCurrentFocus() != null) {
                UiUtils.hideKeyboardFromView(activity.getApplicationContext(),
                        activity.getCurrentFocus());
            }

            // The control bar fades out first. Only when that ends is it made GONE and the audio
            // container shown and slid up, so the two bars never overlap. The whole switch takes
            // about 2 × 175 ms = 350 ms.
            Animation mAnimation = new AlphaAnimation(1, 0);
            mAnimation.setInterpolator(activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
            mAnimation.setDuration(175L);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {
                    controlContainer.setVisibility(View.GONE);
                    audioContainer.setVisibility(View.VISIBLE);
                    audioContainer.startAnimation(slideUpAnimation);
                }
            });

            controlContainer.startAnimation(mAnimation);
        } else {
            Animation fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setInterpolator(activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
            fadeInAnimation.setDuration(175L);

            // Here the audio container is visible and measured, so it slides down by exactly its
            // own height.
            Animation slideDownAnimation = new TranslateAnimation(0, 0, 0, audioContainer.getHeight());
            slideDownAnimation.setInterpolator(activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
            slideDownAnimation.setDuration(175L);
            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // The audio UI is reset only after the container is hidden, so the user never sees
                // the texts change.
                public void onAnimationEnd(Animation animation) {
                    audioContainer.setVisibility(View.GONE);
                    controlContainer.setVisibility(View.VISIBLE);
                    controlContainer.startAnimation(fadeInAnimation);

                    resetAudioUi();
                }
            });

            audioContainer.startAnimation(slideDownAnimation);
        }
    }

    /**
     * Show attachment container view.
     */
    public final void showAttachmentMenu() {
        // This guard makes repeated calls harmless while the menu is already open.
        if (!isAttachmentMenuVisible()) {

            if (activity.getCurrentFocus() != null) {
                UiUtils.hideKeyboardFromView(activity.getApplicationContext(),
                        activity.getCurrentFocus());
            } else {
                UiUtils.hideKeyboardFromView(activity.getApplicationContext(),
                        sendButton);
            }

            // The smiley panel and the audio bar are closed first, so only one panel occupies the
            // bottom area.
            if (smileyContainer.getVisibility() == View.VISIBLE) {
                setSmileyVisible(false);
            }

            if (audioContainer.getVisibility() == View.VISIBLE) {
                setAudioPanelVisible(false);
            }

            // Start expanding revealer effect.
            int attachmentContainerWidth = attachmentContainer.getWidth();
            int attachmentContainerHeight = attachmentContainer.getHeight();

            // Calculate initial effect radius and final radius to fully reveal
            // attachment container view.
            float hideRadius = 0;
            float showRadius =
                    (float) Math.hypot(attachmentContainerWidth, attachmentContainerHeight);

            // The container stays invisible while the animator is created and becomes visible just
            // before start, so it does not flash fully drawn.
            attachmentContainer.setVisibility(View.INVISIBLE);

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(attachmentContainer,
                            attachmentContainerWidth,
                            attachmentContainerHeight,
                            hideRadius,
                            showRadius);
            attachmentContainer.setVisibility(View.VISIBLE);
            anim.start();

            // Animate all icons and text labels of attachment container view.
            scaleUpAfterDelay(cancelButton, 25);
            setViewVisibleDelayed(cancelLabel, true, 175);

            scaleUpAfterDelay(locationButton, 50);
            setViewVisibleDelayed(locationLabel, true, 200);

            scaleUpAfterDelay(contactButton, 75);
            setViewVisibleDelayed(contactLabel, true, 225);

            scaleUpAfterDelay(galleryButton, 100);
            setViewVisibleDelayed(galleryLabel, true, 250);

            scaleUpAfterDelay(micButton, 125);
            setViewVisibleDelayed(micLabel, true, 275);

            scaleUpAfterDelay(videoButton, 150);
            setViewVisibleDelayed(videoLabel, true, 300);

            scaleUpAfterDelay(audioButton, 175);
            setViewVisibleDelayed(audioLabel, true, 325);

            scaleUpAfterDelay(cameraButton, 200);
            setViewVisibleDelayed(cameraLabel, true, 375);

            // These click areas are made visible while the menu is open, so taps on them reach the
            // fragment.
            attachmentClickContainer.setVisibility(View.VISIBLE);
            controlClickContainer.setVisibility(View.VISIBLE);
            smileyClickContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide attachment container view.
     */
    public final void hideAttachmentMenu() {
        // This does nothing if the menu is already hidden.
        if (isAttachmentMenuVisible()) {
            int attachmentContainerWidth = attachmentContainer.getWidth();
            int attachmentContainerHeight = attachmentContainer.getHeight();

            // Calculate initial radius covering the whole attachment container view.
            float hideRadius =
                    (float) Math.hypot(attachmentContainerWidth, attachmentContainerHeight);

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(attachmentContainer,
                            attachmentContainerWidth,
                            attachmentContainerHeight,
                            hideRadius,
                            0);
            anim.addListener(new AnimatorListenerAdapter() {
                 @Override
                 public void onAnimationEnd(Animator animator) {
                     super.onAnimationEnd(animator);

                     // The container is made GONE only after the shrink ends. Until then the
                     // reveal still needs it drawn.
                     attachmentContainer.setVisibility(View.GONE);
                     // Even with delay 0 these are posted, so the labels hide after this callback
                     // returns. They become INVISIBLE, ready for the next fade-in.
                     setViewVisibleDelayed(cancelLabel, false, 0);
                     setViewVisibleDelayed(cameraLabel,false, 0);
                     setViewVisibleDelayed(audioLabel,false, 0);
                     setViewVisibleDelayed(videoLabel,false, 0);
                     setViewVisibleDelayed(micLabel,false, 0);
                     setViewVisibleDelayed(galleryLabel,false, 0);
                     setViewVisibleDelayed(contactLabel,false, 0);
                     setViewVisibleDelayed(locationLabel,false, 0);
                 }
            });
            anim.start();

            // The click areas go away immediately, not at the end of the animation, so they stop
            // receiving taps during the shrink.
            attachmentClickContainer.setVisibility(View.GONE);
            controlClickContainer.setVisibility(View.GONE);
            smileyClickContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Switch from Send to Attachment Mode. Plays animated icon change {@link #sendButton} image.
     */
    private void switchToAttachmentIcon() {
        // The mode flag guards against replaying the same transition when the icon already
        // matches.
        if (!attachmentMode) {
            sendButton.setImageDrawable(sendToAttachmentAnim);
            sendToAttachmentAnim.start();
            attachmentMode = true;
        }
    }

    /**
     * Switch from Attachment to Send Mode. Plays animated icon change {@link #sendButton} image.
     */
    private void switchToSendIcon() {
        // Like switchToAttachmentIcon, this only animates when the mode actually changes.
        if (attachmentMode) {
            sendButton.setImageDrawable(attachmentToSendAnim);
            attachmentToSendAnim.start();
            attachmentMode = false;
        }
    }

    /**
     * Checks, if the send button shows the attachment icon.
     */
    private boolean isAttachmentMode() {
        return attachmentMode;
    }

    /**
     * Plays the scale up animation on the view after the given delay.
     */
    public final void scaleUpAfterDelay(final View view, long delayMs) {
        // new Handler() binds to the calling thread's Looper, so this must be called from the UI
        // thread. A posted runnable is never cancelled and runs even if the menu closes first.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Animation zoomInAnimation = AnimationUtils.loadAnimation(view.getContext(),
                        R.anim.scale_up_image);

                view.startAnimation(zoomInAnimation);
            }
        }, delayMs);
    }

    /**
     * Shows (fading in) or hides the view after the given delay.
     */
    public final void setViewVisibleDelayed(final View view, final boolean visible, long delayMs) {
        // This must also be called on the UI thread. Hidden views become INVISIBLE, not GONE, so
        // the layout stays stable.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (visible) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(),
                            R.anim.fade_in_image);

                    // The fade is started before the view is made visible. Both happen in the same
                    // frame, so no unfaded frame shows.
                    view.startAnimation(fadeInAnimation);
                }
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }, delayMs);
    }

    /**
     * A disabled item gets no listener. An enabled item is marked activated and sends its clicks
     * to the fragment.
     */
    private void setAttachmentItemEnabled(View view, boolean isEnabled) {
        if (!isEnabled) {
            view.setEnabled(false);
        } else {
            view.setActivated(true);
            view.setOnClickListener(fragment);
        }
    }

    /**
     * Checks, if attachment menu is visible.
     */
    public final boolean isAttachmentMenuVisible() {
        // Menu state is derived from the container's visibility rather than kept in a separate
        // flag.
        return (attachmentContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Set visible states of audio buttons.
     */
    public final void setAudioButtonsVisible(boolean playVisible,
                                             boolean recVisible,
                                             boolean sendAudioVisible) {
        // Hidden buttons are GONE, so the remaining ones close up in the layout.
        playStopButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
        recStopButton.setVisibility(recVisible ? View.VISIBLE : View.GONE);
        sendAudioButton.setVisibility(sendAudioVisible ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("WrongViewCast")
    private void bindViews(){
        chatMainLayout = rootView.findViewById(R.id.chatMain);
        sendButton = rootView.findViewById(R.id.ivSend);
        smileyButton = rootView.findViewById(R.id.ivAddSmiley);
        controlContainer = rootView.findViewById(R.id.llControlContainer);
        controlClickContainer = rootView.findViewById(R.id.llControlClickContainer);
        smileyViewPager = rootView.findViewById(R.id.smileyViewPager);
        smileyTabs = rootView.findViewById(R.id.smileyTabs);
        smileyContainer = rootView.findViewById(R.id.llSmileyContainer);
        smileyClickContainer = rootView.findViewById(R.id.llSmileyClickContainer);
        attachmentClickContainer = rootView.findViewById(R.id.attachment_click_container);
        chatText = rootView.findViewById(R.id.etChatText);
        smileyDeleteButton = rootView.findViewById(R.id.smileyTabsDelete);
        attachmentContainer = rootView.findViewById(R.id.attachment_container);
        cameraButton = rootView.findViewById(R.id.attachment_camera);
        videoButton = rootView.findViewById(R.id.attachment_video);
        locationButton = rootView.findViewById(R.id.attachment_location);
        audioButton = rootView.findViewById(R.id.attachment_audio);
        micButton = rootView.findViewById(R.id.attachment_mic);
        galleryButton = rootView.findViewById(R.id.attachment_gallery);
        contactButton = rootView.findViewById(R.id.attachment_contact);
        cancelButton = rootView.findViewById(R.id.attachment_cancel);
        cameraLabel = rootView.findViewById(R.id.tv_attachment_camera);
        videoLabel = rootView.findViewById(R.id.tv_attachment_video);
        locationLabel = rootView.findViewById(R.id.tv_attachment_location);
        audioLabel = rootView.findViewById(R.id.tv_attachment_audio);
        micLabel = rootView.findViewById(R.id.tv_attachment_mic);
        galleryLabel = rootView.findViewById(R.id.tv_attachment_gallery);
        contactLabel = rootView.findViewById(R.id.tv_attachment_contact);
        cancelLabel = rootView.findViewById(R.id.tv_attachment_cancel);
        smileyContainer = rootView.findViewById(R.id.llSmileyContainer);
        smileyClickContainer = rootView.findViewById(R.id.llSmileyClickContainer);
        audioContainer = rootView.findViewById(R.id.llAudioContainer);
        audioStatusText = rootView.findViewById(R.id.tvAudioStatusText);
        sendAudioButton = rootView.findViewById(R.id.tvAudioSend);
        playStopButton = rootView.findViewById(R.id.tvAudioPlayStop);
        recStopButton = rootView.findViewById(R.id.tvAudioRecStop);
        audioProgressBar = rootView.findViewById(R.id.sbAudioStatusProgress);
        elapsedTimeText = rootView.findViewById(R.id.tvProgressTime);
        maxTimeText = rootView.findViewById(R.id.tvProgressTimeMax);

        audioTextColors = audioStatusText.getTextColors();

        if (AppConfig.getInstance().isEnableChatAttachments()) {
            sendButton.setImageResource(R.drawable.vector_attachment);
            attachmentMode = true;
            setAttachmentItemEnabled(locationButton, AppConfig.getInstance().isEnableGeoAttachments());
            setAttachmentItemEnabled(audioButton, AppConfig.getInstance().isEnableAudioAttachments());
            setAttachmentItemEnabled(videoButton, AppConfig.getInstance().isEnableVideoAttachments());
            setAttachmentItemEnabled(cameraButton, AppConfig.getInstance().isEnableImageAttachments());
            setAttachmentItemEnabled(micButton, AppConfig.getInstance().isEnableAudioAttachments());
            setAttachmentItemEnabled(galleryButton, AppConfig.getInstance().isEnableImageAttachments() ||
                    AppConfig.getInstance().isEnableVideoAttachments());
            setAttachmentItemEnabled(contactButton, true);
            setAttachmentItemEnabled(cancelButton, true);
            cameraLabel.setVisibility(View.INVISIBLE);
            locationLabel.setVisibility(View.INVISIBLE);
            audioLabel.setVisibility(View.INVISIBLE);
            videoLabel.setVisibility(View.INVISIBLE);
            micLabel.setVisibility(View.INVISIBLE);
            galleryLabel.setVisibility(View.INVISIBLE);
            contactLabel.setVisibility(View.INVISIBLE);
            cancelLabel.setVisibility(View.INVISIBLE);
        } else {
            sendButton.setImageResource(R.drawable.vector_send_message);
            sendButton.setColorFilter(-5723992, PorterDuff.Mode.SRC_IN);
            attachmentMode = false;
        }
    }

    /**
     * This restores the colors captured at bind time.
     */
    public final void applyAudioTextColor() {
        audioStatusText.setTextColor(audioTextColors);
    }
}
