/*
 * Builds and fills the chat row shown when an attachment cannot be displayed. The constructor
 * picks the incoming or outgoing failure layout from the view type and looks up three text views
 * in it. bindMessage then writes the clock time, the sender name for incoming rows, and a failure
 * text. That text is chosen by view type and, for the ERROR types, by the attachment's upload
 * state. The same root view is returned on every bind, so one holder can be reused for successive
 * messages of a matching type.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.vtr.softphone.R;

public final class AttachmentErrorViewHolder {
   private View     rootView;
   private TextView failureText;
   private TextView upDownloadTimeText;
   private TextView memberText;

   /**
    * Holds the views from the failure layout
    *
    * @param activity    which creates the views
    * @param layoutResId the layout to create a holder for, one of:
    *                    {@link ChatMessage3.ViewType#ERROR_OUTGOING},
    *                    {@link ChatMessage3.ViewType#ERROR_INCOMING},
    *                    {@link ChatMessage3.ViewType#FILE_NOT_FOUND_OUTGOING},
    *                    {@link ChatMessage3.ViewType#FILE_NOT_FOUND_INCOMING},
    *                    {@link ChatMessage3.ViewType#FILE_NO_READ_PERMISSION_OUTGOING},
    *                    {@link ChatMessage3.ViewType#FILE_NO_READ_PERMISSION_INCOMING},
    *                    {@link ChatMessage3.ViewType#ATTACHMENT_UNKNOWN_OUT} or
    *                    {@link ChatMessage3.ViewType#ATTACHMENT_UNKNOWN_IN}
    */
   public AttachmentErrorViewHolder(final Activity activity, final ChatMessage3.ViewType layoutResId) {
      // create appropriate view holder
      switch (layoutResId) {
         // All four incoming failure types share one layout, and the four outgoing types below
         // share the other, so the two directions differ only in layout, not in the views looked
         // up afterwards.
         case ERROR_INCOMING:
         case ATTACHMENT_UNKNOWN_IN:
         case FILE_NOT_FOUND_INCOMING:
         case FILE_NO_READ_PERMISSION_INCOMING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_incoming_failure, null);
            break;
         case ERROR_OUTGOING:
         case ATTACHMENT_UNKNOWN_OUT:
         case FILE_NOT_FOUND_OUTGOING:
         case FILE_NO_READ_PERMISSION_OUTGOING:
            this.rootView = View.inflate(activity, R.layout.adapter_message_detail_outgoing_failure, null);
            break;
      }
      // use the view holders implementation
      this.upDownloadTimeText = (TextView) rootView.findViewById(R.id.tvUpDownloadTime);
      this.failureText = (TextView) rootView.findViewById(R.id.tvFailureText);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   private void initViews() {
      this.upDownloadTimeText = (TextView) rootView.findViewById(R.id.tvUpDownloadTime);
      this.failureText = (TextView) rootView.findViewById(R.id.tvFailureText);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   /**
    * The type is passed again rather than stored and should match the constructor's type: the
    * layout was fixed there, while the failure text below follows this argument.
    */
   public final View bindMessage(final ChatMessage3 message, final ChatMessage3.ViewType type) {
      // set attachment time
      upDownloadTimeText.setText(UiUtils.formatClockTime(message.timestamp) + " ");
      // set member if incoming type
      if (type.incoming) {
         // Only ChatMessage2 instances show a sender name; other incoming messages hide the field
         // with GONE, so a previous binding's name does not remain. Outgoing types leave
         // memberText as the layout defines it.
         if (message instanceof ChatMessage2) {
            memberText.setVisibility(View.VISIBLE);
            memberText.setText(message.getDisplayName());
         } else {
            memberText.setVisibility(View.GONE);
         }
      }
      // set correct failure text
      switch (type) {
         case ERROR_INCOMING:
         case ERROR_OUTGOING:
            // An upload state other than the three handled here leaves failureText with its
            // previous value.
            switch (message.attachment.uploadState) {
               case ERROR_DOWNLOAD:
                  failureText.setText(R.string.message_detail_error_download);
                  break;
               case ERROR_UPLOAD:
                  failureText.setText(R.string.message_detail_error_upload);
                  break;
               case FILE_NOT_EXISTS:
                  // Here and in the FILE_NOT_FOUND branch, outgoing messages get the
                  // file_missing_down string and incoming ones get file_missing_up.
                  if (message.isOutgoing()) {
                     failureText.setText(R.string.message_detail_error_file_missing_down);
                  } else {
                     failureText.setText(R.string.message_detail_error_file_missing_up);
                  }
                  break;
            }
            break;
         case ATTACHMENT_UNKNOWN_IN:
         case ATTACHMENT_UNKNOWN_OUT:
            failureText.setText(R.string.message_detail_unknown_attachment_type);
            break;
         case FILE_NOT_FOUND_INCOMING:
         case FILE_NOT_FOUND_OUTGOING:
            if (message.isOutgoing()) {
               failureText.setText(R.string.message_detail_error_file_missing_down);
            } else {
               failureText.setText(R.string.message_detail_error_file_missing_up);
            }
            break;
         case FILE_NO_READ_PERMISSION_INCOMING:
         case FILE_NO_READ_PERMISSION_OUTGOING:
            // Both directions share one storage-permission string, whatever the upload state.
            failureText.setText(R.string.message_detail_error_file_missing_storage_permission);
            break;
      }
      // return the root view
      return rootView;
   }
}
