/*
 * Binds and animates the chat compose area of a message-detail fragment: the smiley panel, the
 * audio recording panel, the attachment menu and the send/attach button icon. The constructor
 * looks up every view once in bindViews, which also reads AppConfig to decide whether the send
 * button starts as an attachment button and which attachment items respond to clicks. Click
 * handling lives in the fragment; setItemEnabled registers it as the listener, and this class only
 * shows, hides and animates views. Panel state is read from view visibility rather than kept in
 * flags, except attachmentMode, which records which icon the send button shows. showAttachmentMenu
 * closes the smiley and audio panels before revealing the menu, so only one of them is open at a
 * time.
 */
package unnamed;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.core.content.ContextCompat;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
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

public final class ChatInputController {
  public final Activity activity;
  public final MessageDetailFragment fragment;
  public final View rootView;
  /**
   * Single animated drawable reused by animateToSend; each call restarts the same instance rather
   * than creating a new one.
   */
  public final AnimatedVectorDrawableCompat attachToSendIcon;
  public final AnimatedVectorDrawableCompat sendToAttachIcon;
  /**
   * Start offset of the audio panel slide-in, 170 dp converted to pixels once in the constructor
   * for the current screen density.
   */
  private final int slideDistance;
  public LinearLayout chatMain;
  public ImageView sendButton;
  public ImageView smileyButton;
  LinearLayout controlContainer;
  public View controlClickArea;
  public ViewPager smileyPager;
  public FixedTabsView smileyTabs;
  public LinearLayout smileyContainer;
  public View smileyClickArea;
  public View attachmentClickArea;
  public EditText chatText;
  public ImageView smileyDeleteButton;
  public View attachmentContainer;
  public View attachCamera;
  public View attachVideo;
  public View attachLocation;
  public View attachAudio;
  public View attachMic;
  public View attachGallery;
  public View attachContact;
  public View attachCancel;
  public View cameraLabel;
  public View videoLabel;
  public View locationLabel;
  public View audioLabel;
  public View micLabel;
  public View galleryLabel;
  public View contactLabel;
  public View cancelLabel;
  public View audioContainer;
  public TextView audioStatusText;
  public Button audioSendButton;
  public Button audioPlayButton;
  public Button audioRecButton;
  public SeekBar audioProgressBar;
  public TextView progressTimeText;
  public TextView progressTimeMaxText;
  /**
   * True while the send button shows the attachment icon; set from config in bindViews and flipped
   * by animateToAttachment and animateToSend, whose guards read it so each icon animation plays
   * only on a real change.
   */
  public boolean attachmentMode = false;
  /**
   * Original text colors of the audio status label, captured in bindViews before anything changes
   * them, so resetAudioStatusColor can restore them.
   */
  private ColorStateList statusTextColors;

  public ChatInputController(View existingView, MessageDetailFragment fragment) {
    // The fragment must already be attached, since the activity is dereferenced two lines later
    // for the dp conversion and a detached fragment has no activity.
    this.activity = fragment.getActivity();
    this.fragment = fragment;
    this.rootView = existingView;
    this.slideDistance = UiUtils.dpToPixels(170, activity.getApplicationContext());

    this.attachToSendIcon =
        AnimatedVectorDrawableCompat.create(activity, net.vtr.softphone.R.drawable.avd_anim_attachment_to_send_message);
    this.sendToAttachIcon =
        AnimatedVectorDrawableCompat.create(activity, net.vtr.softphone.R.drawable.avd_anim_send_message_to_attachment);

    // Runs last because setItemEnabled inside it registers this.fragment as a click listener,
    // which must already be assigned.
    bindViews();
  }

  private static LinearLayout getControlContainer(ChatInputController controller) {
    return controller.controlContainer;
  }

  /**
   * Zero delay still posts to the looper, so the label is hidden on a later pass rather than
   * during the caller; no animation is played when hiding.
   */
  static void scheduleVisibilityHidden(View v) {
    scheduleVisibility(v, false, 0L);
  }

  private static View getAttachmentContainer(ChatInputController controller) {
    return controller.attachmentContainer;
  }

  private static View getCancelLabel(ChatInputController controller) {
    return controller.cancelLabel;
  }

  private static View getCameraLabel(ChatInputController controller) {
    return controller.cameraLabel;
  }

  private static View getAudioLabel(ChatInputController controller) {
    return controller.audioLabel;
  }

  private static View getVideoLabel(ChatInputController controller) {
    return controller.videoLabel;
  }

  private static View getMicLabel(ChatInputController controller) {
    return controller.micLabel;
  }

  private static View getGalleryLabel(ChatInputController controller) {
    return controller.galleryLabel;
  }

  private static View getContactLabel(ChatInputController controller) {
    return controller.contactLabel;
  }

  private static View getLocationLabel(ChatInputController controller) {
    return controller.locationLabel;
  }

  /** Attach click listeners. */
  private void setClickListeners() {
    UiUtils.setClickListeners(fragment, sendButton, smileyButton, smileyDeleteButton, chatText);
    UiUtils.setClickListeners(fragment, controlClickArea, attachmentClickArea, smileyClickArea);
    UiUtils.setClickListeners(fragment, audioPlayButton, audioRecButton, audioSendButton);
  }

  public final void setSmileyPanelVisible(boolean show) {
    if (show) {
      // Panel height comes from preferences with a default of 0, so with nothing saved the panel
      // opens with zero height; -1 is MATCH_PARENT for the width.
      int savedHeight =
          AppConfig.getInstance()
              .prefs
              .getInt("prefs_smiley_container_height", 0 /* default */);
      smileyContainer.setLayoutParams(
          new RelativeLayout.LayoutParams(
              -1, // MATCH_PARENT
              savedHeight));
      smileyContainer.setVisibility(View.VISIBLE);

      TranslateAnimation anim =
          new TranslateAnimation(0, 0, smileyContainer.getHeight(), 0);
      anim.setInterpolator(new AccelerateDecelerateInterpolator());
      anim.setDuration(175);
      smileyContainer.startAnimation(anim);

      // While the panel is open the button shows the keyboard icon, and it returns to the emoji
      // icon on close.
      smileyButton.setImageDrawable(
          ContextCompat.getDrawable(activity, net.vtr.softphone.R.drawable.emoji_show_keyboard));
    } else {
      // Closing is immediate; only opening is animated.
      smileyContainer.setVisibility(View.GONE);
      smileyButton.setImageDrawable(
          ContextCompat.getDrawable(activity, net.vtr.softphone.R.drawable.emoji_show_emoji));
    }
  }

  public final boolean isSmileyPanelVisible() {
    // Visibility is the only state, so anything that hides the container elsewhere also makes this
    // return false.
    return smileyContainer.getVisibility() == View.VISIBLE;
  }

  /**
   * Toggle send/attach icon depending on whether attachments are enabled.
   */
  private void updateAttachmentState() {
    // determine attachments enabled
    boolean attachmentsEnabled = AppConfig.getInstance().isEnableChatAttachments();

    if (attachmentsEnabled) {
      // Each item is gated on its own config flag; gallery is usable if images or videos are
      // allowed, while contact and cancel are always usable.
      sendButton.setImageResource(net.vtr.softphone.R.drawable.vector_attachment);
      attachmentMode = true;

      setItemEnabled(attachLocation, AppConfig.getInstance().isEnableGeoAttachments());
      setItemEnabled(attachAudio, AppConfig.getInstance().isEnableAudioAttachments());
      setItemEnabled(attachVideo, AppConfig.getInstance().isEnableVideoAttachments());
      setItemEnabled(attachCamera, AppConfig.getInstance().isEnableImageAttachments());
      setItemEnabled(attachMic, AppConfig.getInstance().isEnableAudioAttachments());
      setItemEnabled(
          attachGallery,
          (AppConfig.getInstance().isEnableImageAttachments()
              || AppConfig.getInstance().isEnableVideoAttachments()));
      setItemEnabled(attachContact, true);
      setItemEnabled(attachCancel, true);

      // Labels are INVISIBLE rather than GONE so they keep their layout space and the menu does
      // not shift as they fade in later.
      cameraLabel.setVisibility(View.INVISIBLE);
      locationLabel.setVisibility(View.INVISIBLE);
      audioLabel.setVisibility(View.INVISIBLE);
      videoLabel.setVisibility(View.INVISIBLE);
      micLabel.setVisibility(View.INVISIBLE);
      galleryLabel.setVisibility(View.INVISIBLE);
      contactLabel.setVisibility(View.INVISIBLE);
      cancelLabel.setVisibility(View.INVISIBLE);
    } else {
      sendButton.setImageResource(net.vtr.softphone.R.drawable.vector_send_message);
      // The fixed ARGB tint with SRC_IN replaces the icon's colors while keeping its shape; it is
      // set only in this branch.
      sendButton.setColorFilter(0xffa8a8a8, PorterDuff.Mode.SRC_IN);
      attachmentMode = false;
    }
  }

  /** Reset audio panel UI elements and progress/time labels. */
  public final void resetAudioView() {
    progressTimeText.setText("00:00");
    // Max time label shows the configured audio limit, formatted as minutes and seconds.
    progressTimeMaxText.setText(
        UiUtils.formatMinutesSeconds(AppConfig.getInstance().getAudioMaxDurationMs()));

    audioStatusText.setText(net.vtr.softphone.R.string.message_detail_audio_pre_rec);
    resetAudioStatusColor();
    audioRecButton.setText(net.vtr.softphone.R.string.message_detail_audio_rec);
    audioPlayButton.setText(net.vtr.softphone.R.string.message_detail_audio_play);
    // Arguments are play, record, send: after a reset only the record button is shown.
    setAudioButtonsVisible(false, true, false);

    audioProgressBar.setProgress(0);
  }

  /** Animate transitions between control panel and audio panel. */
  public final void setAudioPanelVisible(boolean show) {
    // Opening fades the control row out over 175 ms and only in its end callback swaps it for the
    // audio panel and slides that in, so the two never animate at once.
    if (show) {
      // show audio container with slide-in
      TranslateAnimation slideIn =
          new TranslateAnimation(0, 0, slideDistance, 0);
      slideIn.setInterpolator(
          activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
      slideIn.setDuration(175L);

      // The keyboard is hidden first because the audio panel takes the place of the text input
      // row.
      if (activity.getCurrentFocus() != null) {
        UiUtils.hideKeyboardFromView(activity.getApplicationContext(), activity.getCurrentFocus());
      }

      AlphaAnimation hideControl = new AlphaAnimation(1f, 0f);
      hideControl.setInterpolator(
          activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
      hideControl.setDuration(175L);
      hideControl.setAnimationListener(
          new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
              controlContainer.setVisibility(View.GONE);
              audioContainer.setVisibility(View.VISIBLE);
              audioContainer.startAnimation(slideIn);
            }
          });

      controlContainer.startAnimation(hideControl);
    } else {
      // hide audio container and show control container
      AlphaAnimation showControl = new AlphaAnimation(0f, 1f);
      showControl.setInterpolator(
          activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
      showControl.setDuration(175L);

      // Height is read now, while the panel is visible and laid out, so it slides down exactly its
      // own height.
      int h = audioContainer.getHeight();
      TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, h);
      slideOut.setInterpolator(
          activity.getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator);
      slideOut.setDuration(175L);
      slideOut.setAnimationListener(
          new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
              audioContainer.setVisibility(View.GONE);
              controlContainer.setVisibility(View.VISIBLE);
              controlContainer.startAnimation(showControl);
              // Reset runs after the panel is already gone, so the next open starts at 00:00 with
              // only the record button.
              resetAudioView();
            }
          });

      audioContainer.startAnimation(slideOut);
    }
  }
  /** Show the attachment menu with a circular reveal and staggered label/icon animations. */
  public final void showAttachmentMenu() {
    // Does nothing if the menu is already open, so repeated taps do not restart the reveal.
    if (!isAttachmentMenuOpen()) {
      // Falls back to the send button's view when nothing has focus, so the keyboard is hidden
      // either way.
      if (activity.getCurrentFocus() != null) {
        UiUtils.hideKeyboardFromView(activity.getApplicationContext(), activity.getCurrentFocus());
      } else {
        UiUtils.hideKeyboardFromView(activity.getApplicationContext(), sendButton);
      }

      if (isSmileyPanelVisible()) {
        setSmileyPanelVisible(false);
      }
      // The audio panel is closed through its animated path, so its slide-out runs at the same
      // time as the reveal below.
      if (audioContainer.getVisibility() == View.VISIBLE) {
        setAudioPanelVisible(false);
      }

      attachmentContainer.setVisibility(View.INVISIBLE);

      // Sizes come from the last layout pass; the reveal is centered on the bottom-right corner
      // (width, height) and grows to the diagonal, e.g. 300 by 400 gives a radius of 500, which
      // covers the whole container.
      int videoW = attachmentContainer.getWidth();
      int videoH = attachmentContainer.getHeight();
      float finalRadius = (float) Math.hypot(videoW, videoH);
      Animator circularReveal =
          ViewAnimationUtils.createCircularReveal(
              attachmentContainer, videoW, videoH, 0f, finalRadius);

      // From here isAttachmentMenuOpen returns true, before the reveal has even started.
      attachmentContainer.setVisibility(View.VISIBLE);

      circularReveal.start();

      // Icons scale up in 25 ms steps from 25 to 200 ms in the order cancel, location, contact,
      // gallery, mic, video, audio, camera; each label fades in 150 ms after its icon, except
      // camera, which waits 175 ms (375 ms in total).
      scheduleScaleUp(attachCancel, 25L);
      scheduleVisibility(cancelLabel, true, 25L + 150L);

      scheduleScaleUp(attachLocation, 50L);
      scheduleVisibility(locationLabel, true, 50L + 150L);

      scheduleScaleUp(attachContact, 75L);
      scheduleVisibility(contactLabel, true, 75L + 150L);

      scheduleScaleUp(attachGallery, 100L);
      scheduleVisibility(galleryLabel, true, 100L + 150L);

      scheduleScaleUp(attachMic, 125L);
      scheduleVisibility(micLabel, true, 125L + 150L);

      scheduleScaleUp(attachVideo, 150L);
      scheduleVisibility(videoLabel, true, 150L + 150L);

      scheduleScaleUp(attachAudio, 175L);
      scheduleVisibility(audioLabel, true, 175L + 150L);

      scheduleScaleUp(attachCamera, 200L);
      scheduleVisibility(cameraLabel, true, 200L + 175L);

      // The three click areas become visible only while the menu is open; hideAttachmentMenu sets
      // them GONE again.
      attachmentClickArea.setVisibility(View.VISIBLE);
      controlClickArea.setVisibility(View.VISIBLE);
      smileyClickArea.setVisibility(View.VISIBLE);
    }
  }

  public final void hideAttachmentMenu() {
    if (isAttachmentMenuOpen()) {
      int w = attachmentContainer.getWidth();
      int h = attachmentContainer.getHeight();
      float radius = (float) Math.hypot(w, h);
      // Same corner and diagonal as the reveal, shrinking the circle from full size to 0.
      Animator hide = ViewAnimationUtils.createCircularReveal(attachmentContainer, w, h, radius, 0f);
      hide.addListener(
          new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);
              // The container is set GONE only when the animation ends, so isAttachmentMenuOpen
              // keeps returning true during the close.
              attachmentContainer.setVisibility(View.GONE);
              // Labels go back to INVISIBLE so the next open can fade them in again.
              scheduleVisibilityHidden(cancelLabel);
              scheduleVisibilityHidden(cameraLabel);
              scheduleVisibilityHidden(audioLabel);
              scheduleVisibilityHidden(videoLabel);
              scheduleVisibilityHidden(micLabel);
              scheduleVisibilityHidden(galleryLabel);
              scheduleVisibilityHidden(contactLabel);
              scheduleVisibilityHidden(locationLabel);
            }
          });
      hide.start();
      // Click areas are removed at once, not after the animation, so they stop taking touches as
      // soon as closing starts.
      attachmentClickArea.setVisibility(View.GONE);
      controlClickArea.setVisibility(View.GONE);
      smileyClickArea.setVisibility(View.GONE);
    }
  }

  private boolean isAttachmentMode() {
    return attachmentMode;
  }

  private void animateToAttachment() {
    // Guarded by attachmentMode, so the morph plays once per transition; the animated drawable
    // replaces whatever static icon was set.
    if (!attachmentMode) {
      sendButton.setImageDrawable(sendToAttachIcon);
      sendToAttachIcon.start();
      attachmentMode = true;
    }
  }

  private void animateToSend() {
    if (attachmentMode) {
      sendButton.setImageDrawable(attachToSendIcon);
      attachToSendIcon.start();
      attachmentMode = false;
    }
  }

  public static void scheduleScaleUp(final View v, long delayMs) {
    // The no-argument Handler binds to the calling thread's Looper, so this must be called from a
    // looper thread such as the UI thread; no handle is kept, so the post cannot be cancelled.
    new Handler().postDelayed(() -> scaleUpView(v), delayMs);
  }

  private static void scaleUpView(View v) {
    // Reloads the scale-up animation resource on every call, so each view gets its own animation
    // instance.
    v.startAnimation(
        AnimationUtils.loadAnimation(v.getContext(), net.vtr.softphone.R.anim.scale_up_image));
  }

  public static void scheduleVisibility(final View v, final boolean visible, long delayMs) {
    new Handler().postDelayed(() -> setViewVisibleAnimated(visible, v), delayMs);
  }

  private static void setViewVisibleAnimated(boolean visible, View view) {
    // Only showing fades in; hiding sets INVISIBLE immediately.
    if (visible) {
      view.startAnimation(
          AnimationUtils.loadAnimation(view.getContext(), net.vtr.softphone.R.anim.fade_in_image));
    }
    view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  private void setItemEnabled(View v, boolean enabled) {
    // A disabled item gets no listener; an enabled one is marked activated and routed to the
    // fragment. setEnabled(true) is never called, so an item already disabled stays disabled.
    if (!enabled) {
      v.setEnabled(false);
    } else {
      v.setActivated(true);
      v.setOnClickListener(fragment);
    }
  }

  /** Visual reset of audio status text color. */
  public final void resetAudioStatusColor() { audioStatusText.setTextColor(statusTextColors); }

  public final boolean isAttachmentMenuOpen() {
    // Like the smiley panel, state is read from visibility, which showAttachmentMenu sets before
    // its reveal starts.
    return attachmentContainer.getVisibility() == View.VISIBLE;
  }

  /** Helper to set combination of visibilities for the three audio buttons. */
  public final void setAudioButtonsVisible(boolean play, boolean rec, boolean send) {
    // Hidden buttons are GONE, so they give up their space to the visible ones.
    audioPlayButton.setVisibility(play ? View.VISIBLE : View.GONE);
    audioRecButton.setVisibility(rec ? View.VISIBLE : View.GONE);
    audioSendButton.setVisibility(send ? View.VISIBLE : View.GONE);
  }

  /** Initialize view references and update default state. */
  @SuppressLint("WrongViewCast")
  private void bindViews() {
    // Each lookup needs the given id in rootView's layout; findViewById returns null for a missing
    // id, and later calls on that field would then fail.
    chatMain = rootView.findViewById(net.vtr.softphone.R.id.chatMain);
    sendButton = rootView.findViewById(net.vtr.softphone.R.id.ivSend);
    smileyButton = rootView.findViewById(net.vtr.softphone.R.id.ivAddSmiley);
    controlContainer = rootView.findViewById(net.vtr.softphone.R.id.llControlContainer);
    controlClickArea = rootView.findViewById(net.vtr.softphone.R.id.llControlClickContainer);

    smileyPager = rootView.findViewById(net.vtr.softphone.R.id.smileyViewPager);
    smileyTabs = rootView.findViewById(net.vtr.softphone.R.id.smileyTabs);

    smileyContainer = rootView.findViewById(net.vtr.softphone.R.id.llSmileyContainer);
    smileyClickArea = rootView.findViewById(net.vtr.softphone.R.id.llSmileyClickContainer);

    attachmentClickArea = rootView.findViewById(net.vtr.softphone.R.id.attachment_click_container);
    chatText = rootView.findViewById(net.vtr.softphone.R.id.etChatText);
    smileyDeleteButton = rootView.findViewById(net.vtr.softphone.R.id.smileyTabsDelete);

    attachmentContainer = rootView.findViewById(net.vtr.softphone.R.id.attachment_container);
    attachCamera = rootView.findViewById(net.vtr.softphone.R.id.attachment_camera);
    attachVideo = rootView.findViewById(net.vtr.softphone.R.id.attachment_video);
    attachLocation = rootView.findViewById(net.vtr.softphone.R.id.attachment_location);
    attachAudio = rootView.findViewById(net.vtr.softphone.R.id.attachment_audio);
    attachMic = rootView.findViewById(net.vtr.softphone.R.id.attachment_mic);
    attachGallery = rootView.findViewById(net.vtr.softphone.R.id.attachment_gallery);
    attachContact = rootView.findViewById(net.vtr.softphone.R.id.attachment_contact);
    attachCancel = rootView.findViewById(net.vtr.softphone.R.id.attachment_cancel);
    cameraLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_camera);
    videoLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_video);
    locationLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_location);
    audioLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_audio);
    micLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_mic);
    galleryLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_gallery);
    contactLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_contact);
    cancelLabel = rootView.findViewById(net.vtr.softphone.R.id.tv_attachment_cancel);

    smileyContainer = rootView.findViewById(net.vtr.softphone.R.id.llSmileyContainer);
    smileyClickArea = rootView.findViewById(net.vtr.softphone.R.id.llSmileyClickContainer);

    audioContainer = rootView.findViewById(net.vtr.softphone.R.id.llAudioContainer);

    audioStatusText = rootView.findViewById(net.vtr.softphone.R.id.tvAudioStatusText);
    audioSendButton = rootView.findViewById(net.vtr.softphone.R.id.tvAudioSend);
    audioPlayButton = rootView.findViewById(net.vtr.softphone.R.id.tvAudioPlayStop);
    audioRecButton = rootView.findViewById(net.vtr.softphone.R.id.tvAudioRecStop);
    audioProgressBar = rootView.findViewById(net.vtr.softphone.R.id.sbAudioStatusProgress);
    progressTimeText = rootView.findViewById(net.vtr.softphone.R.id.tvProgressTime);
    progressTimeMaxText = rootView.findViewById(net.vtr.softphone.R.id.tvProgressTimeMax);
    // Captured right after lookup, before any reset or color change, so it holds the layout's own
    // colors.
    statusTextColors = audioStatusText.getTextColors();

    // Same config-driven setup as updateAttachmentState, run once here so the send icon,
    // attachmentMode and item listeners are consistent from the start.
    boolean attachmentsEnabled = AppConfig.getInstance().isEnableChatAttachments();

    if (attachmentsEnabled) {
      // With attachments enabled, the send button starts as the attachment icon, matching
      // attachmentMode true, so animateToSend is the first morph that can run.
      sendButton.setImageResource(net.vtr.softphone.R.drawable.vector_attachment);
      attachmentMode = true;

      setItemEnabled(attachLocation, AppConfig.getInstance().isEnableGeoAttachments());
      setItemEnabled(attachAudio, AppConfig.getInstance().isEnableAudioAttachments());
      setItemEnabled(attachVideo, AppConfig.getInstance().isEnableVideoAttachments());
      setItemEnabled(attachCamera, AppConfig.getInstance().isEnableImageAttachments());
      setItemEnabled(attachMic, AppConfig.getInstance().isEnableAudioAttachments());
      setItemEnabled(
          attachGallery,
          (AppConfig.getInstance().isEnableImageAttachments()
              || AppConfig.getInstance().isEnableVideoAttachments()));
      setItemEnabled(attachContact, true);
      setItemEnabled(attachCancel, true);

      // Labels start hidden in place; showAttachmentMenu fades them in one by one after their
      // icons.
      cameraLabel.setVisibility(View.INVISIBLE);
      locationLabel.setVisibility(View.INVISIBLE);
      audioLabel.setVisibility(View.INVISIBLE);
      videoLabel.setVisibility(View.INVISIBLE);
      micLabel.setVisibility(View.INVISIBLE);
      galleryLabel.setVisibility(View.INVISIBLE);
      contactLabel.setVisibility(View.INVISIBLE);
      cancelLabel.setVisibility(View.INVISIBLE);
    } else {
      // Without attachments the button stays a grey-tinted send icon and attachmentMode is false;
      // no attachment item gets a listener in this branch.
      sendButton.setImageResource(net.vtr.softphone.R.drawable.vector_send_message);
      sendButton.setColorFilter(0xffa8a8a8, PorterDuff.Mode.SRC_IN);
      attachmentMode = false;
    }
  }
}
