/*
 * Builds the chat row for an image attachment. The constructor inflates the incoming or outgoing
 * layout and looks up the picture, time and sender views. bindMessage writes the time and either
 * the sender name or a delivery icon, then asks the shared ImageLoader to show a thumbnail of the
 * attachment's local path. The same root view is returned on each bind.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bribevik.sip.gui.widget.AspectRatioImageView;

import net.vtr.softphone.R;

public final class ImageViewHolder {
   private AspectRatioImageView pictureImage;
   private TextView             timeText;
   private TextView             memberText;
   private View                 rootView;
   private final ChatMessage3.ViewType type;

   /**
    * Holds the views from the image layout
    *
    * @param activity    which creates the views
    * @param layoutResId the layout to create a holder for:
    *                    {@link ChatMessage3.ViewType#IMAGE_OUTGOING} or
    *                    {@link ChatMessage3.ViewType#IMAGE_INCOMING}
    */
   public ImageViewHolder(final Activity activity, final ChatMessage3.ViewType layoutResId) {
      // cache data
      this.type = layoutResId;
      // create appropriate view holder
      switch (layoutResId) {
         // Only the two image types inflate a layout, and the lookups below need one of them.
         case IMAGE_INCOMING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_incoming_image, null);
            break;
         case IMAGE_OUTGOING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_outgoing_image, null);
            break;
      }
      // use the view holders implementation
      this.pictureImage = (AspectRatioImageView) rootView.findViewById(R.id.ivPicture);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   private void initViews() {
      this.pictureImage = (AspectRatioImageView) rootView.findViewById(R.id.ivPicture);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   /**
    * message.attachment must be non-null, since its path is read for both message types.
    */
   public final View bindMessage(final ChatMessage3 message) {
      // set correct message
      switch (type) {
         case IMAGE_INCOMING:
            this.timeText.setText(UiUtils.formatClockTime(message.timestamp));
            // Only ChatMessage2 instances show a sender; other messages hide the field with GONE.
            if (message instanceof ChatMessage2) {
               this.memberText.setVisibility(View.VISIBLE);
               this.memberText.setText(message.getDisplayName());
            } else {
               this.memberText.setVisibility(View.GONE);
            }
            break;
         case IMAGE_OUTGOING:
            this.timeText.setText(UiUtils.formatClockTime(message.timestamp));
            // Delivered chat messages get the receipt icon and undelivered ones the transmitted
            // icon; 0 means no drawable on that side. The non-chat branch clears all four sides
            // with the null overload.
            if (message.isChatMessage()) {
               if (message.isDelivered()) {
                  timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_message_receipt, 0);
               } else {
                  timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_message_transmitted, 0);
               }
            } else {
               timeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            break;
      }
      // load the picture
      ImageLoader.getInstance().displayFileThumbnail(message.attachment.path, pictureImage);
      // return the root view
      return rootView;
   }
}
