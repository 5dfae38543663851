package unnamed;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bribevik.sip.event.NumberPickedEvent;
import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.activities.ChatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vtr.softphone.R;

/**
 * Shows a contact's phones, chat addresses and emails. A click calls, chats, invites or toggles a
 * selection, depending on the mode. The dialog is null when the Activity is gone or the contact is
 * null.
 */
public class ContactDetailDialog implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Custom enum for the selection mode of the profile detail records.
     */
    public static final class ContactDetailMode {

        /**
         * Plain int constants rather than a Java enum, so mode is compared with == and switch on
         * int.
         */
        public static final int DEFAULT = 1;
        public static final int PICK = 2;
        public static final int MULTI_SELECT = 3;

        private static final int[] values = new int[] {
                DEFAULT, PICK, MULTI_SELECT
        };

        private ContactDetailMode(String name, int ordinal) { }

        /**
         * Retrieve all the user-defined ordinal values of type ContactDetailMode.
         *
         * @return The int values of this custom enum.
         */
        public static int[] getValues() {
            return values.clone();
        }

    }


    private final Activity activity;
    private final ContactRecord contact;
    private final int mode;
    private final Dialog2 dialog;
    private UserHeaderHolder viewHolder;
    private ContactDetailsAdapter adapter;
    private final ImageLoadHandler handler = new ImageLoadHandler(this);
    private final int backgroundColor;


    public ContactDetailDialog(Activity activity, ContactRecord contact) {
        this(activity, contact, ContactDetailMode.DEFAULT);
    }


    public ContactDetailDialog(Activity activity, ContactRecord contact, int mode) {
        this.activity = activity;
        this.contact = contact;
        this.mode = mode;

        // Use a generated colour or the default background colour.
        if(contact != null && AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
            // This reads the contact's display name; a null contact takes the default colour and
            // is left with a null dialog below.
            this.backgroundColor = ColorGenerator.generateColor(contact.getDisplayName(), 500);
        } else {
            this.backgroundColor = ContextCompat.getColor(activity, R.color.contact_detail_background);
        }

        // Do not show the dialog when the Activity has already been destroyed or is finishing.
        if(isActivityGone()) {
            this.dialog = null;
            return;
        }

        // Check whether the referenced contact is not null.
        if(this.contact == null) {
            this.dialog = null;
            return;
        }


        // Build a dialog that hosts the currently referenced Contact's data.
        Dialog2.Builder dialogBuilder = new Dialog2.Builder(activity);
        dialogBuilder.setView(this.inflateContactView());

        // Finalize the dialog instance. Apply buttons depending on the requested mode.
        dialogBuilder.setCancelable(true);
        // Only MULTI_SELECT gets OK/Cancel buttons; the other modes act directly on item clicks.
        if(mode == ContactDetailMode.MULTI_SELECT) {
            dialogBuilder.setPositiveButton(R.string.word_ok)
                    .setNegativeButton(R.string.word_cancel)
                    .setCallback((dialog, action) -> returnSelectedContacts(activity, dialog, action));
        }
        this.dialog = dialogBuilder.build();
    }


    /**
     * Collects the checked rows into a new Contact and hands it back to the calling Activity. Each
     * phone drags along its linked chat address, and each address its linked phone. The result
     * counts only if it holds at least one phone; otherwise the Activity finishes as cancelled.
     */
    private void returnSelectedContacts(final Activity activity, Dialog2 dialog, DialogAction action) {
        try {
            ContactDetailsAdapter adapter = this.adapter;
            ArrayList<Object> selectedItems = new ArrayList<>();
            // Assumes selectedItems has an entry for every index below items.size().
            for(int i = 0; i < adapter.items.size(); i ++) {
                if (adapter.selectedItems.get(i)) {
                    selectedItems.add(adapter.items.get(i));
                }
            }

            // Build the selected contact with its records.
            ContactRecord validContact = null;
            if(ValueChecks.hasListItems(selectedItems)) {
                validContact = new ContactRecord();
                validContact.name = adapter.contactData.name;

                for(Object item : selectedItems) {
                    if(item instanceof ContactPhone) {
                        ContactPhone phone = (ContactPhone) item;
                        validContact.addPhone(phone);

                        ContactAddress addr = adapter.contactData.findJidById(phone.phoneId);
                        if(addr != null)
                            validContact.addJid(addr);

                    } else if(item instanceof ContactAddress) {
                        ContactAddress addr = (ContactAddress) item;
                        validContact.addJid(addr);

                        // The phone is looked up by the address's flags value, not by an id field.
                        ContactPhone phone = adapter.contactData.findPhoneById(addr.phoneId);
                        if(phone != null)
                            validContact.addPhone(phone);

                    } else if(item instanceof Email) {
                        Email email = (Email) item;
                        validContact.addEmail(email);
                    }
                }
            }

            // Return the valid contact with all eligible data back to the Activity that called this Dialog.
            if(validContact != null && validContact.phones.size() > 0) {
                Intent data = new Intent();
                data.putExtra("CONTACT_CHOOSE_RESULT", validContact);

                // Return the User's selected data and finish the Activity.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();

                return;
            }

            // Fire an indicator to the User that he needs to select at least one phone number.
            Toast.makeText(activity, R.string.message_detail_contact_missing_number, Toast.LENGTH_LONG).show();

            // Terminate the Activity.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public final Dialog2 getDialog() {
        return isActivityGone()? null : this.dialog;
    }


    private boolean isActivityGone() {
        return (this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed());
    }


    private View inflateContactView() {
        final View viewContainer = View.inflate(ContactDetailDialog.this.activity, R.layout.dialog_contact_detail, null);
        ContactDetailDialog.this.viewHolder = new UserHeaderHolder(viewContainer);
        ContactDetailDialog.this.viewHolder.userHeader.setBackgroundColor(this.backgroundColor);
        ContactDetailDialog.this.viewHolder.userName.setText(this.contact.getDisplayName());

        // Assign adapter and register event handler.
        ContactDetailDialog.this.adapter = new ContactDetailsAdapter(this.contact, this.mode, this);
        ContactDetailDialog.this.viewHolder.contactDetailsList.setAdapter(adapter);
        ContactDetailDialog.this.viewHolder.contactDetailsList.setOnItemClickListener(this);

        // Perform loading of the User's profile image in background.
        LoadContactImageTask imgLoadTask = new LoadContactImageTask(this.handler, this.contact.sourceType);
        AsyncTaskExecutor.executeOnThreadPool(imgLoadTask);

        return ContactDetailDialog.this.viewHolder.rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(this.mode) {
            case ContactDetailMode.DEFAULT:
            case ContactDetailMode.PICK:
                // Start the call for the clicked item.
                if(startCallForItem(position, false)) {
                    this.dialog.dismiss();
                }

                break;
            case ContactDetailMode.MULTI_SELECT:
                // This toggles the row's selection and redraws the list so the new check state
                // shows.
                this.adapter.selectedItems.put(position, !this.adapter.selectedItems.get(position));
                this.adapter.notifyDataSetChanged();
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Each button view carries its row position in its tag.
            case R.id.rlInvite:
                // Gather the phone number of this contact item and send it to the SMS client of the device.
                try {
                    final String number = ((ContactPhone) this.adapter.getItem((int) view.getTag())).number;
                    Uri uri = Uri.parse("smsto:" + number);

                    // Initialize Intent for SMS-ing and pass the invite-text to it.
                    Intent sendInviteIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    sendInviteIntent.putExtra("sms_body", activity.getString(R.string.invite_text));
                    activity.startActivity(sendInviteIntent);

                } catch (Exception e) {
                    // do nothing..
                }

                // Dismiss this dialog.
                this.dialog.dismiss();

                break;
            case R.id.rlVideo:
                if(startCallFromView(view, true)) {
                    this.dialog.dismiss();
                }

                break;
            case R.id.rlCall:
                if(startCallFromView(view, false)) {
                    this.dialog.dismiss();
                }

                break;
            case R.id.rlSmsRow:
                if(startChatFromView(view)) {
                    this.dialog.dismiss();
                }

                break;
        }
    }


    ////////////////////////////////////////////////
    /////
    /////  Start a call by clicking on an item.
    /////
    ////////////////////////////////////////////////


    private boolean startCallFromView(View view, boolean isVideoCall) {
        int position = (int) view.getTag();
        return this.startCallForItem(position, isVideoCall);
    }


    /**
     * Returns true only if something was started or posted, so the caller dismisses the dialog
     * only on success. A row with no usable number or address leaves it open.
     */
    private boolean startCallForItem(int pos, boolean isVideoCall) {
        String contact = null;
        String displayContact = null;

        // Gather the selected contact item from the adapter.
        Object item = this.adapter.getItem(pos);
        if(item instanceof ContactPhone) {
            // Retrieve the callee's number and its display form.
            contact = ((ContactPhone) item).getFormattedAddress();
            displayContact = ((ContactPhone) item).getDisplayNumber();

        } else if(item instanceof ContactAddress) {
            // Only the local part of the chat address is dialled.
            contact = JidUtils.getLocalPart(((ContactAddress) item).jid);
            displayContact = ((ContactAddress) item).getDisplayJid();
        }

        // Only proceed when a number is available.
        if(ValueChecks.hasText(contact)) {

            // Forward the picked number and return to the initial Activity.
            if(this.mode == ContactDetailMode.PICK) {
                // In PICK mode no call is placed; the number goes out as an event tagged with this
                // dialog as the sender.
                EventBus.getInstance().post(new NumberPickedEvent(contact).from(this));

                // Continue with normal call process.
            } else {
                // Initialize the CallScreenActivity that displays the current outgoing call.
                final Intent callIntent = new Intent(this.activity, CallScreenActivity.class);
                callIntent.putExtra("extra_number_outgoing_call", contact);
                callIntent.putExtra("extra_name_outgoing_call", this.contact.getDisplayName());
                callIntent.putExtra("extra_name_contact_id", this.contact.sourceType);
                callIntent.putExtra("extra_display_number_outgoing_call", displayContact);

                if(isVideoCall) {
                    callIntent.putExtra("extra_outgoing_video_call", true);
                }

                this.activity.startActivity(callIntent);
            }

            return true;
        }

        return false;
    }


    ////////////////////////////////////////////////
    /////
    /////  Start chat by clicking on an item.
    /////
    ////////////////////////////////////////////////


    private boolean startChatFromView(View view) {
        int position = (int) view.getTag();
        return this.startChatForItem(position);
    }


    private boolean startChatForItem(int pos) {
        String destinationNumber = null;

        // Gather the selected contact item from the adapter.
        Object item = this.adapter.getItem(pos);
        if(item instanceof ContactPhone) {
            // Resolve the chat address belonging to the phone entry.
            ContactPhone phone = (ContactPhone) item;
            // This assumes every listed phone has a linked chat address; a missing one would throw
            // here.
            destinationNumber = this.contact.findJidForPhone(phone).jid;

        } else if(item instanceof ContactAddress) {
            ContactAddress jid = (ContactAddress) item;
            // Addresses rejected by the contact filter give no destination, so no chat opens.
            if(ContactFilter2.getInstance().hasLocalDomain(jid)) {
                destinationNumber = jid.jid;
            }
        }

        // Open the chat with the resolved destination.
        if(ValueChecks.hasText(destinationNumber)) {

            Intent intent = new Intent(this.activity, ChatActivity.class);
            intent.putExtra("destination_number", destinationNumber);
            this.activity.startActivity(intent);
            return true;

        } else {
            // Do not trigger any actions when there is no number available.
            return false;
        }
    }


    /**
     * Static, with a weak reference, so a pending message does not keep the dialog and its
     * Activity alive.
     */
    static final class ImageLoadHandler extends Handler {

        final WeakReference<ContactDetailDialog> activityRef;

        ImageLoadHandler(ContactDetailDialog activityRef) {
            this.activityRef = new WeakReference<>(activityRef);
        }


        @Override
        public final void handleMessage(Message msg) {
            final ContactDetailDialog activity = this.activityRef.get();

            if(msg != null && activity != null) {
                // Parse/convert the received message ID to an Enum.
                UiEvent message = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(ContactDetailDialog.class, "HANDLER MESSAGE RECEIVED: %s", message);

                // Check the event code and handle the event accordingly.
                if (message == UiEvent.CONTACT_IMG_LOAD_OK) {
                    // Backup a reference to the current Message's Bitmap.
                    Bitmap imageBitmap = (Bitmap) msg.obj;

                    // Handle the loaded Bitmap image if available.
                    if(imageBitmap != null) {
                        // ARGB 0x33000000, a translucent black behind the name so it stays
                        // readable over the photo.
                        final int modifiedBgColor = 855638016;

                        activity.viewHolder.userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        activity.viewHolder.userImage.setImageBitmap(imageBitmap);
                        activity.viewHolder.userName.setBackgroundColor(modifiedBgColor);

                        // Update the Adapter's highlight colour.
                        activity.adapter.highlightColor = -12434878;
                        activity.adapter.notifyDataSetChanged();
                    }
                }
            }
        }


    }


}
