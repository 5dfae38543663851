/*
 * Shows an audio message row with a play/stop control, a seek bar and a progress time label, and
 * turns user input into Handler messages. One constructor inflates the incoming or outgoing layout
 * from the view type and tints the icons or the seek bar. The other wraps a view inflated
 * elsewhere and leaves the type null. Both end in initViews, which wires the listeners.
 * bindMessage resets progress, sets the time and direction-specific details, and hands the views
 * to the shared AudioLoader; playback code then drives the row through setProgressAndMax,
 * setProgress, showStopped and setControlImage.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.vtr.softphone.R;

public final class AudioViewHolder implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnLongClickListener {
   /**
    * Row index sent as arg1 of the seek, play/stop and long-click messages; the default -1 is
    * replaced by both constructors.
    */
   public  int      position      = -1;
   public  String   messageId;
   public  SeekBar  seekBar;
   public  TextView progressTimeText;
   public  View     rootView;
   public  boolean  seeking       = false;
   /**
    * Marks the holder whose row follows the running playback.
    */
   public  boolean  playing       = false;
   /**
    * Null when the holder wraps an existing view. bindMessage switches on it, so binding needs a
    * holder built from a view type.
    */
   private final ChatMessage3.ViewType type;
   private final Handler      clickHandler;
   private final Handler      callbackHandler;
   private final AudioLoader  audioBinder;
   private       TextView     timeText;
   private       TextView     memberText;
   private       ImageView    controlImage;
   private       RelativeLayout containerLayout;
   private final Drawable     receiptIcon;
   private final Drawable     transmittedIcon;

   public AudioViewHolder(final Handler callbackHandler, final Handler clickHandler, final Activity context, final ChatMessage3.ViewType viewType, final int position, final String messageId) {
      // cache data
      this.type = viewType;
      this.audioBinder = AudioLoaderHolder.InstanceHolder.INSTANCE.manager;
      this.position = position;
      this.callbackHandler = callbackHandler;
      this.clickHandler = clickHandler;
      this.messageId = messageId;
      // cache drawables
      this.receiptIcon = ContextCompat.getDrawable(context, R.drawable.ic_message_receipt);
      this.transmittedIcon = ContextCompat.getDrawable(context, R.drawable.ic_message_transmitted);
      // create appropriate view holder
      switch (viewType) {
         case AUDIO_INCOMING:
            // look for a audio layout which matches the audio message type
            this.rootView = View.inflate(context, R.layout.adapter_message_detail_incoming_audio, null);
            // format cache icons
            this.receiptIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_500), PorterDuff.Mode.SRC_IN);
            this.transmittedIcon.setColorFilter(ContextCompat.getColor(context, R.color.md_grey_500), PorterDuff.Mode.SRC_IN);
            break;
         case AUDIO_OUTGOING:
            // look for a audio layout which matches the audio message type
            this.rootView = View.inflate(context, R.layout.adapter_message_detail_outgoing_audio, null);
            // The outgoing seek bar is looked up early only to tint its progress drawable white,
            // and from API 16, where getThumb exists, its thumb as well; initViews fetches it
            // again.
            seekBar = (SeekBar) this.rootView.findViewById(R.id.sbAudioProgress);
            seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
               seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            break;
      }
      // use the view holders implementation
      initViews();
   }

   /**
    * Wraps a view inflated elsewhere: the type stays null and the icons are left untinted.
    */
   public AudioViewHolder(final Handler callbackHandler, final Handler clickHandler, final View rootView, final int position, final String messageId) {
      // use provided view
      this.rootView = rootView;
      // cache data
      this.type = null;
      this.position = position;
      this.callbackHandler = callbackHandler;
      this.clickHandler = clickHandler;
      this.messageId = messageId;
      // cache loader and drawables
      this.audioBinder = AudioLoaderHolder.InstanceHolder.INSTANCE.manager;
      this.receiptIcon = ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_message_receipt);
      this.transmittedIcon = ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_message_transmitted);
      // use the view holders implementation
      initViews();
   }

   /**
    * Tries to get every view instance from the layout and create click listener
    */
   private void initViews() {
      this.seekBar = (SeekBar) this.rootView.findViewById(R.id.sbAudioProgress);
      this.seekBar.setOnSeekBarChangeListener(this);
      // The seek bar starts disabled and is enabled only when the control image is clicked while a
      // callbackHandler is present, so seeking needs a prior play/stop press.
      this.seekBar.setEnabled(false);
      this.memberText = (TextView) this.rootView.findViewById(R.id.tvMember);
      this.timeText = (TextView) this.rootView.findViewById(R.id.tvTime);
      this.progressTimeText = (TextView) this.rootView.findViewById(R.id.tvProgressTime);
      this.controlImage = (ImageView) this.rootView.findViewById(R.id.ivControl);
      // The control image and the root view share this listener; onClick tells them apart by
      // checking for an ImageView.
      this.controlImage.setOnClickListener(this);
      this.containerLayout = (RelativeLayout) this.rootView.findViewById(R.id.rlAudioContainer);
      this.rootView.setOnLongClickListener(this);
      this.rootView.setOnClickListener(this);
   }

   public final View bindMessage(final ChatMessage3 message) {
      // handle common attributes
      timeText.setText(UiUtils.formatClockTime(message.timestamp) + " ");
      // Progress is reset to zero before the loader runs, so a reused row does not keep the
      // previous message's position.
      progressTimeText.setText(UiUtils.formatMinutesSeconds(0));
      seekBar.setProgress(0);
      // set the correct message icon
      switch (type) {
         case AUDIO_INCOMING:
            timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (message instanceof ChatMessage2) {
               memberText.setVisibility(View.VISIBLE);
               memberText.setText(message.getDisplayName());
            } else {
               memberText.setVisibility(View.GONE);
            }
            break;
         case AUDIO_OUTGOING:
            // Outgoing chat messages show the receipt icon once delivered and the transmitted icon
            // before that; other messages show none.
            if (message.isChatMessage()) {
               if (message.isDelivered()) {
                  timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, receiptIcon, null);
               } else {
                  timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, transmittedIcon, null);
               }
            } else {
               timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            break;
      }
      // updates the seekbar stats
      audioBinder.loadAudio(message, seekBar, progressTimeText, rootView, type);
      // return the root view
      return rootView;
   }

   /**
    * Max is set before progress because SeekBar clamps progress to its current max. With an old
    * max of 100 and a new max of 300, setting progress 150 first would clamp it to 100.
    */
   public final void setProgressAndMax(final int progress, final int maxDuration) {
      progressTimeText.setText(UiUtils.formatMinutesSeconds(progress));
      seekBar.setMax(maxDuration);
      seekBar.setProgress(progress);
   }

   public final void setProgress(final int progress) {
      progressTimeText.setText(UiUtils.formatMinutesSeconds(progress));
      seekBar.setProgress(progress);
   }

   /**
    * The label keeps the given position while the bar returns to 0 and the control shows the play
    * icon.
    */
   public final void showStopped(final int progress) {
      progressTimeText.setText(UiUtils.formatMinutesSeconds(progress));
      seekBar.setProgress(0);
      setControlImage(R.drawable.ic_play);
   }

   public final void setControlImage(final int control) {
      controlImage.setImageResource(control);
   }

   /**
    * Seek changes are reported only once the touch ends, in onStopTrackingTouch, so this method
    * and onStartTrackingTouch stay empty.
    */
   @Override
   public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
   }

   @Override
   public final void onStartTrackingTouch(final SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(final SeekBar seekBar) {
      if (callbackHandler != null) {
         // The message code is the UiEvent ordinal, so the receiver depends on the enum order.
         // arg1 is the row position, arg2 is the seek bar value at release, and obj is this
         // holder.
         callbackHandler.sendMessage(callbackHandler.obtainMessage(UiEvent.AUDIO_SEEKBAR_CHANGE.ordinal(), position, seekBar.getProgress(), this));
      }
   }

   @Override
   public final void onClick(final View view) {
      // A control-image click with a callbackHandler enables seeking and requests play/stop. Any
      // other click goes to clickHandler as AUDIO_CLICKED, including a control click when
      // callbackHandler is null.
      if (view instanceof ImageView && callbackHandler != null) {
         seekBar.setEnabled(true);
         callbackHandler.sendMessage(callbackHandler.obtainMessage(UiEvent.AUDIO_PLAY_STOP_PUSHED.ordinal(), position, -1, this));
      } else if (clickHandler != null) {
         clickHandler.sendEmptyMessage(UiEvent.AUDIO_CLICKED.ordinal());
      }
   }

   @Override
   public final boolean onLongClick(final View view) {
      // The long click goes to clickHandler, the screen's handler, which starts the selection.
      if (clickHandler != null) {
         // Unlike the seek and play/stop messages, obj here is the root view, not the holder.
         clickHandler.sendMessage(clickHandler.obtainMessage(UiEvent.AUDIO_LONG_CLICKED.ordinal(), position, -1, rootView));
      }
      // Returning false leaves the long press unconsumed, so Android may also deliver a click when
      // the touch is released.
      return false;
   }
}
