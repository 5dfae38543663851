package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.vtr.softphone.R;

/**
 * Shows a shared contact card and opens the contact editor or a detail dialog from it.
 */
public final class ContactViewHolder implements View.OnClickListener {
   private final Activity   activity;
   private       View       rootView;
   private       TextView   timeText;
   private       TextView   memberText;
   private       TextView   messageText;
   private       ContactRecord    details;
   private final ChatMessage3.ViewType type;

   /**
    * Holds the views from the contact layout
    *
    * @param activity    which creates the views
    * @param layoutResId the layout to create a holder for, one of:
    *                    {@link ChatMessage3.ViewType#CONTACT_OUTGOING} or
    *                    {@link ChatMessage3.ViewType#CONTACT_INCOMING}
    */
   public ContactViewHolder(final Activity activity, final ChatMessage3.ViewType layoutResId) {
      // cache data
      this.type = layoutResId;
      this.activity = activity;
      // create appropriate view holder
      switch (layoutResId) {
         case CONTACT_INCOMING:
            // look for a contact layout which matches the contact message type
            rootView = View.inflate(activity, R.layout.adapter_message_detail_incoming_contact, null);
            // set the contacts onclick listener
            UiUtils.setClickListeners(this, rootView.findViewById(R.id.rlAddContact), rootView.findViewById(R.id.rlContactDetail));
            break;
         case CONTACT_OUTGOING:
            // look for a contact layout which matches the contact message type
            rootView = View.inflate(activity, R.layout.adapter_message_detail_outgoing_contact, null);
            // set the contacts onclick listener
            UiUtils.setClickListeners(this, rootView.findViewById(R.id.rlContactDetail));
            break;
      }
      // use the view holders implementation
      this.messageText = (TextView) rootView.findViewById(R.id.tvText);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   private void initViews() {
      this.messageText = (TextView) rootView.findViewById(R.id.tvText);
      this.timeText = (TextView) rootView.findViewById(R.id.tvTime);
      this.memberText = (TextView) rootView.findViewById(R.id.tvMember);
   }

   public final View bindMessage(final ChatMessage3 message) {
      // create contact from json
      details = new ContactRecord();
      if (message.attachment != null && ValueChecks.hasText(message.attachment.vcard)) {
         details.parseJson(message.attachment.vcard);
      }
      // set message and time for any length type
      messageText.setText(message.body);
      timeText.setText(UiUtils.formatClockTime(message.timestamp));
      // set the correct message icon
      switch (type) {
         case CONTACT_INCOMING:
            if (message instanceof ChatMessage2) {
               memberText.setVisibility(View.VISIBLE);
               memberText.setText(message.getDisplayName());
            } else {
               memberText.setVisibility(View.GONE);
            }
            break;
         case CONTACT_OUTGOING:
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
      // return the root view
      return this.rootView;
   }

   /**
    * Handles the button click events of the contact views
    *
    * @param view to react to
    */
   @Override
   public final void onClick(final View view) {
      switch (view.getId()) {
         case R.id.rlAddContact:
            // Opens the system contact editor with the name filled in and one data row per phone
            // number and email address.
            final Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, details.name);
            // Sets the phone number and email
            final ArrayList<ContentValues> data = new ArrayList<ContentValues>();
            for (final ContactPhone phone : details.phones) {
               final ContentValues row = new ContentValues();
               row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
               row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number);
               data.add(row);
            }
            for (final Email email : details.emails) {
               final ContentValues row = new ContentValues();
               row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
               row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.address);
               data.add(row);
            }
            // The editor takes extra phone and email rows through the Insert.DATA list.
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            // open the contact editor
            activity.startActivity(intent);
            break;
         case R.id.rlContactDetail:
            final ContactDetailDialog detailDialog = new ContactDetailDialog(activity, details);
            final Dialog2 dialog2 = detailDialog.getDialog();
            // The dialog may be null, and then nothing is shown.
            if (dialog2 != null) {
               dialog2.show();
            }
            break;
      }
   }
}
