/*
 * Builds the chat row for an attachment that waits for a manual download. The constructor inflates
 * the incoming or outgoing layout and looks up the time, sender and type-icon views. bindMessage
 * writes the time with a trailing space, the sender for incoming rows, and an icon for the
 * attachment's media kind.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.vtr.softphone.R;

public final class ManualDownloadViewHolder {
   private View         rootView;
   private TextView     upDownloadTimeText;
   private TextView     memberText;
   private ImageView    downloadTypeIcon;

   /**
    * Holds the views from the manual download layout
    *
    * @param activity which creates the views
    */
   public ManualDownloadViewHolder(final Activity activity, final ChatMessage3.ViewType type) {
      // create appropriate view holder
      switch (type) {
         // Only the two manual-download types inflate a layout, and the lookups below need one of
         // them.
         case MANUAL_DOWNLOAD_INCOMING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_incoming_manual_download, null);
            break;
         case MANUAL_DOWNLOAD_OUTGOING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_outgoing_manual_download, null);
            break;
      }
      // use the view holders implementation
      this.upDownloadTimeText = (TextView) rootView.findViewById(R.id.tvUpDownloadTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
      this.downloadTypeIcon = (ImageView) rootView.findViewById(R.id.ivManualDownloadType);
   }

   private void initViews() {
      this.upDownloadTimeText = (TextView) rootView.findViewById(R.id.tvUpDownloadTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
      this.downloadTypeIcon = (ImageView) rootView.findViewById(R.id.ivManualDownloadType);
   }

   public final View bindMessage(final ChatMessage3 message, final ChatMessage3.ViewType type) {
      // set attachment time
      upDownloadTimeText.setText(UiUtils.formatClockTime(message.timestamp) + " ");
      // set member if incoming type
      switch (type) {
         // Only the incoming type touches the sender field: ChatMessage2 instances show it and
         // others hide it. The outgoing type leaves the field as inflated.
         case MANUAL_DOWNLOAD_INCOMING:
            if (message instanceof ChatMessage2) {
               memberText.setVisibility(View.VISIBLE);
               memberText.setText(message.getDisplayName());
            } else {
               memberText.setVisibility(View.GONE);
            }
            break;
      }
      // add attachment type
      if (message.attachment != null) {
         final ChatAttachment chatAttachment = message.attachment;
         if (chatAttachment.isAudio()) {
            downloadTypeIcon.setImageResource(R.drawable.ic_media_audio);
         } else if (chatAttachment.isImage()) {
            downloadTypeIcon.setImageResource(R.drawable.ic_media_image);
         } else if (chatAttachment.isVideo()) {
            downloadTypeIcon.setImageResource(R.drawable.ic_media_video);
         }
      }
      // return the root view
      return rootView;
   }
}
