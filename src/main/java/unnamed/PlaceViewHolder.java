package unnamed;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevik.sip.gui.widget.GeoPlaceImageView;

import net.vtr.softphone.R;

/**
 * Shows a named place with address, image and a read icon for outgoing chat messages.
 */
public final class PlaceViewHolder {
   private final Drawable        receiptIcon;
   private final Drawable        transmittedIcon;
   private final ImageView       readIcon;
   private final GeoPlaceImageView placeImage;
   private final RelativeLayout  mainLayout;
   private final TextView        placeNameText;
   private final TextView        memberText;
   private final TextView        timeText;
   private final TextView        addressText;
   private final View            rootView;
   private final ChatMessage3.ViewType type;

   /**
    * Holds the views from the geo place layout
    *
    * @param context     which creates the views
    * @param layoutResId the layout to create a holder for, one of:
    *                    {@link ChatMessage3.ViewType#GEOPLACE_OUTGOING} or
    *                    {@link ChatMessage3.ViewType#GEOPLACE_INCOMING},
    *                    any other type uses the incoming layout
    */
   public PlaceViewHolder(final Activity context, final ChatMessage3.ViewType layoutResId) {
      // cache data
      this.type = layoutResId;
      // cache drawables
      this.receiptIcon = ContextCompat.getDrawable(context, R.drawable.ic_message_receipt);
      this.transmittedIcon = ContextCompat.getDrawable(context, R.drawable.ic_message_transmitted);
      // create appropriate view holder
      switch (layoutResId) {
         case GEOPLACE_INCOMING:
            this.rootView = View.inflate(context, R.layout.adapter_message_detail_incoming_geoplace, null);
            break;
         case GEOPLACE_OUTGOING:
            this.rootView = View.inflate(context, R.layout.adapter_message_detail_outgoing_geoplace, null);
            break;
         // Unlike the other holders, unknown types fall back to the incoming layout, so rootView
         // is never null.
         default:
            this.rootView = View.inflate(context, R.layout.adapter_message_detail_incoming_geoplace, null);
            break;
      }
      // use the view holders implementation
      this.placeImage = (GeoPlaceImageView) rootView.findViewById(R.id.ivPlace);
      this.placeNameText = (TextView) rootView.findViewById(R.id.tvPlaceName);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.addressText = (TextView) rootView.findViewById(R.id.tvAddressLine);
      this.readIcon = (ImageView) rootView.findViewById(R.id.ivRead);
      this.mainLayout = (RelativeLayout) rootView.findViewById(R.id.rlMain);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   public final View bindMessage(final ChatMessage3 message) {
      // set common values
      timeText.setText(UiUtils.formatClockTime(message.timestamp));
      // Empty address or name clears the text, so a reused row does not show the
      // previous message's text.
      if (ValueChecks.hasText(message.attachment.address)) {
         addressText.setText(message.attachment.address);
      } else {
         addressText.setText("");
      }
      if (ValueChecks.hasText(message.attachment.name)) {
         placeNameText.setText(message.attachment.name);
      } else {
         placeNameText.setText("");
      }
      // set the correct message icon
      switch (type) {
         case GEOPLACE_INCOMING:
            readIcon.setVisibility(View.GONE);
            if (message instanceof ChatMessage2) {
               memberText.setVisibility(View.VISIBLE);
               memberText.setText(message.getDisplayName());
            } else {
               memberText.setVisibility(View.GONE);
            }
            break;
         case GEOPLACE_OUTGOING:
            if (message.isChatMessage()) {
               // Made visible again because a reused row may have hidden it.
               readIcon.setVisibility(View.VISIBLE);
               if (message.isDelivered()) {
                  readIcon.setImageDrawable(receiptIcon);
               } else {
                  readIcon.setImageDrawable(transmittedIcon);
               }
            } else {
               readIcon.setVisibility(View.GONE);
            }
            break;
      }
      // load place image
      ImageLoader.getInstance().displayUrlWithFallback(
            message.attachment.path, message.attachment.url,
            placeImage, mainLayout, R.drawable.maps_place);
      // return the root view
      return rootView;
   }
}
