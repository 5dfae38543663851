package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribevik.sip.event.FileTransferUpdateEvent;

import net.vtr.softphone.R;

/**
 * Shows upload or download progress and gets updates from the event bus only while its view is
 * attached.
 */
public final class ProgressViewHolder implements View.OnAttachStateChangeListener {
   private ProgressBar progressBar;
   private ImageView   typeIcon;
   private TextView    timeText;
   private TextView    progressText;
   private String      transferId;
   private View        rootView;

   /**
    * Holds the views from the transfer progress layout
    *
    * @param activity which creates the views
    */
   public ProgressViewHolder(final Activity activity, final ChatMessage3.ViewType type) {
      // create appropriate view holder
      switch (type) {
         case PROGRESS_INCOMING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_incoming_progress, null);
            break;
         // Only the outgoing bar is tinted white; the lookup below finds the same bar again for
         // both directions.
         case PROGRESS_OUTGOING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_outgoing_progress, null);
            this.progressBar = (ProgressBar) rootView.findViewById(R.id.pbUpDownloadProgress);
            this.progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            break;
      }
      // Registering on attach and unregistering on detach keeps a holder that is off screen from
      // getting events.
      this.rootView.addOnAttachStateChangeListener(this);
      // use the view holders implementation
      this.timeText = (TextView) rootView.findViewById(R.id.tvUpDownloadTime);
      this.typeIcon = (ImageView) rootView.findViewById(R.id.ivUpDownloadType);
      this.progressText = (TextView) rootView.findViewById(R.id.tvUpDownloadProgress);
      this.progressBar = (ProgressBar) rootView.findViewById(R.id.pbUpDownloadProgress);

   }

   private void initViews() {
      this.rootView.addOnAttachStateChangeListener(this);
      this.timeText = (TextView) rootView.findViewById(R.id.tvUpDownloadTime);
      this.typeIcon = (ImageView) rootView.findViewById(R.id.ivUpDownloadType);
      this.progressText = (TextView) rootView.findViewById(R.id.tvUpDownloadProgress);
      this.progressBar = (ProgressBar) rootView.findViewById(R.id.pbUpDownloadProgress);
   }

   public final View bindMessage(final ChatMessage3 message) {
      // set ui when message available
      if (message != null) {
         // The transfer is matched by the message id, which must equal the event's fileName for
         // updates to arrive.
         this.transferId = message.messageId;
         // Prints "0%", since 0 + "%" joins a number and a string.
         this.progressText.setText(0 + "%");
         this.progressBar.setProgress(0);
         this.timeText.setText(UiUtils.formatClockTime(message.timestamp) + " ");
         if (message.attachment != null) {
            final ChatAttachment chatAttachment = message.attachment;
            if (chatAttachment.isAudio()) {
               this.typeIcon.setImageResource(R.drawable.ic_media_audio);
            } else if (chatAttachment.isImage()) {
               this.typeIcon.setImageResource(R.drawable.ic_media_image);
            } else if (chatAttachment.isVideo()) {
               this.typeIcon.setImageResource(R.drawable.ic_media_video);
            }
         }
      }
      // return the root view
      return rootView;
   }

   /**
    * Handles the progress update events
    *
    * @param transferUpdateEvent to use
    */
   public final void onEventMainThread(final FileTransferUpdateEvent transferUpdateEvent) {
      if (ValueChecks.textEquals(transferUpdateEvent.fileName, this.transferId)) {
         // Sets max to 100 on every event because progress is treated as a percentage, 0 to 100.
         progressBar.setMax(100);
         progressBar.setProgress(transferUpdateEvent.progress);
         progressText.setText(transferUpdateEvent.progress + "%");
      }
   }

   /**
    * As soon as the rootview is attached, register on eventbus
    */
   @Override
   public final void onViewAttachedToWindow(final View view) {
      EventBroadcaster.registerIfNeeded(this);
   }

   /**
    * As soon as the rootview is detached, unregister from events eventbus
    */
   @Override
   public final void onViewDetachedFromWindow(final View view) {
      EventBroadcaster.unregisterIfNeeded(this);
   }
}
