/*
 * Builds the chat row for a shared geographic position. The constructor inflates the incoming or
 * outgoing layout and looks up the map image, time and sender views. bindMessage writes the time
 * and either the sender name or a delivery icon. It then asks the shared ImageLoader to fill the
 * map image from the attachment's path and URL, also passing the root view and a drawable
 * resource. The same root view is returned on each bind.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevik.sip.gui.widget.GeoImageView;

import net.vtr.softphone.R;

public final class LocationViewHolder {
   private GeoImageView positionImage;
   private TextView     timeText;
   private TextView     memberText;
   private View         rootView;
   private final ChatMessage3.ViewType type;

   /**
    * Holds the views from the geo location layout
    *
    * @param activity    which creates the views
    * @param layoutResId the layout to create a holder for, one of:
    *                    {@link ChatMessage3.ViewType#GEOLOCATION_OUTGOING} or
    *                    {@link ChatMessage3.ViewType#GEOLOCATION_INCOMING}
    */
   public LocationViewHolder(final Activity activity, final ChatMessage3.ViewType layoutResId) {
      // cache data
      this.type = layoutResId;
      // create appropriate view holder
      switch (layoutResId) {
         case GEOLOCATION_INCOMING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_incoming_geolocation, null);
            break;
         case GEOLOCATION_OUTGOING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_outgoing_geolocation, null);
            break;
      }
      // use the view holders implementation
      this.positionImage = (GeoImageView) rootView.findViewById(R.id.ivGeoPosition);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   /**
    * Repeats the constructor's three lookups against the current root view.
    */
   private void initViews() {
      this.positionImage = (GeoImageView) rootView.findViewById(R.id.ivGeoPosition);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   public final View bindMessage(final ChatMessage3 message) {
      // set the correct message icon
      switch (type) {
         case GEOLOCATION_INCOMING:
            timeText.setText(UiUtils.formatClockTime(message.timestamp));
            // Incoming rows show no delivery icon; 0 for each side removes any drawable.
            timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Only ChatMessage2 instances show a sender; other messages hide the field with GONE.
            if (message instanceof ChatMessage2) {
               memberText.setVisibility(View.VISIBLE);
               memberText.setText(message.getDisplayName());
            } else {
               memberText.setVisibility(View.GONE);
            }
            break;
         case GEOLOCATION_OUTGOING:
            timeText.setText(UiUtils.formatClockTime(message.timestamp));
            // Outgoing chat messages get the receipt icon once delivered and the transmitted icon
            // before that; other messages get none.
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
      // Both attachment fields are read, so message.attachment must be non-null. The root view is
      // cast to ViewGroup, so both layouts need a ViewGroup root.
      ImageLoader.getInstance().displayUrlWithFallback(
            message.attachment.path, message.attachment.url,
            positionImage, (ViewGroup) rootView, R.drawable.maps_place_centered);
      // return the root view
      return rootView;
   }
}
