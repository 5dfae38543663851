/*
 * Backs the list of one contact's details. The constructor fills items with the contact's phones
 * or, for a hidden contact without phones, its addresses, and in multi-select mode appends emails
 * when at least one such row exists. getView reuses rows through ContactDetailsHolder:
 * bindPosition first sets row visibility for detailsMode, then the item type hides actions it
 * cannot support. Each action row carries its position as a tag and shares clickListener, so the
 * listener resolves the item from the tag; selectedItems, also keyed by position, holds the
 * checkbox state that buildSelectedContact turns into a new ContactRecord.
 */
package unnamed;

import android.util.SparseBooleanArray;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class ContactDetailsAdapter extends BaseAdapter {

    /**
     * Mixed list of ContactPhone, ContactAddress and Email objects; getView branches on the
     * runtime type.
     */
    public final ArrayList<Object> items;
    public final ContactRecord contactData;
    /**
     * Checked state per row position; positions never set read as false.
     */
    public final SparseBooleanArray selectedItems;
    /**
     * -1 means not yet resolved; the first holder replaces it and every row then tints its icons
     * with the result.
     */
    public int highlightColor;
    
    private final int detailsMode;
    private final View.OnClickListener clickListener;
    private LayoutInflater inflater;
    
    public ContactDetailsAdapter(ContactRecord contactData, int detailsMode, View.OnClickListener clickListener) {
        this.highlightColor = -1;
        this.items = new ArrayList<>();
        this.selectedItems = new SparseBooleanArray();
        this.clickListener = clickListener;
        this.contactData = contactData;
        this.detailsMode = detailsMode;
        // Phones take priority: addresses are listed only for a hidden contact with no phones at
        // all.
        if (ValueChecks.hasListItems(contactData.phones)) {
            this.items.addAll(contactData.phones);
        }
        else if (contactData.hidden && ValueChecks.hasListItems(contactData.jids)) {
            this.items.addAll(contactData.jids);
        }

        // Emails are added only in multi-select mode and only after phones or addresses were
        // found, so a contact with only emails gives an empty list.
        if (ValueChecks.hasListItems(this.items) && this.detailsMode == ContactDetailDialog.ContactDetailMode.MULTI_SELECT && ValueChecks.hasListItems(contactData.emails)) {
            this.items.addAll(contactData.emails);
        }
    }
    
    @Override
    public final int getCount() {
        return this.items.size();
    }
    
    @Override
    public final Object getItem(final int pos) {
        // Out-of-range positions, negative or past the end, give null instead of throwing.
        if (this.items.size() > pos && pos >= 0) {
            return this.items.get(pos);
        }
        return null;
    }
    
    @Override
    public final long getItemId(final int position) {
        return position;
    }
    
    @Override
    public final boolean hasStableIds() {
        return true;
    }
    
    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        final Object item = this.getItem(position);
        ContactDetailsHolder holder;
        if (convertView == null) {
            if (this.inflater == null) {
                // The inflater is fetched lazily from the first parent's context and reused
                // afterwards.
                this.inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = this.inflater.inflate(R.layout.adapter_contact_details, parent, false);
            holder = new ContactDetailsHolder(convertView);
            // The holder is stored in the tag so recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ContactDetailsHolder)convertView.getTag();
        }
        // Mode-based visibility is applied first; the type-specific code below only hides further
        // rows, and running it in the other order would let bindPosition show them again.
        holder.bindPosition(position);
        if (item instanceof ContactPhone) {
            final ContactPhone curPhone = (ContactPhone) item;
            // Null when no address matches this phone, which drives the SMS and video hiding
            // below.
            final ContactAddress addr = this.contactData.findJidForPhone(curPhone);
            // Home, mobile and work get their own labels; every other phone type is labelled as
            // other.
            switch (curPhone.type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                    holder.typeLabel.setText(parent.getContext().getString(R.string.options_call_home));
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                    holder.typeLabel.setText(parent.getContext().getString(R.string.options_call_mobile));
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                    holder.typeLabel.setText(parent.getContext().getString(R.string.options_call_work));
                    break;
                }
                default: {
                    holder.typeLabel.setText(parent.getContext().getString(R.string.options_call_other));
                    break;
                }
            }
            holder.numberText.setText(curPhone.getDisplayNumber());
            // For a hidden contact the label and number are blanked unless showing the phone
            // number is enabled.
            if (this.contactData.hidden && !AppConfig.getInstance().isShowXmppPhoneNumber()) {
                holder.typeLabel.setText(null);
                holder.numberText.setText(null);
            }
            // Without a matching address there is nothing to send SMS or video to, so both rows
            // are hidden.
            if (addr == null) {
                holder.smsRow.setVisibility(View.GONE);
                holder.videoRow.setVisibility(View.GONE);
            }
            // The global video setting is checked on its own, hiding video even when a matching
            // address exists.
            if (!AppSettings.getInstance().isUseVideo()) {
                holder.videoRow.setVisibility(View.GONE);
            }
        }
        else if (item instanceof ContactAddress) {
            final ContactAddress ab = (ContactAddress) item;
            ContactFilter2.getInstance();
            // Addresses outside the local domain can only chat: call and video are hidden, and the
            // label, if shown at all, says so.
            if (!ContactFilter2.hasLocalDomain(ab)) {
                holder.typeLabel.setText(AppConfig.getInstance().isShowXmppPhoneNumber() ? parent.getContext().getString(R.string.options_only_chat) : null);
                holder.callRow.setVisibility(View.GONE);
                holder.videoRow.setVisibility(View.GONE);
            }
            else {
                holder.typeLabel.setText(AppConfig.getInstance().isShowXmppPhoneNumber() ? parent.getContext().getString(R.string.options_call_other) : null);
            }
            if (ValueChecks.hasText(ab.jid)) {
                // The address text is shown only when the phone-number setting is on; otherwise
                // the field is blanked.
                holder.numberText.setText(AppConfig.getInstance().isShowXmppPhoneNumber() ? ab.getDisplayJid() : null);
            }
        }
        else if (item instanceof Email) {
            final Email email = (Email)item;
            holder.typeLabel.setText(null);
            holder.numberText.setText(email.address);
        }
        return convertView;
    }
    
    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }
    
    @Override
    public final boolean isEnabled(final int position) {
        // Every row reports enabled, so any row can be tapped.
        return true;
    }
    
    private void resetHighlightColor() {
        // Fixed value; setting it also stops the holder constructor from resolving a colour, since
        // it is no longer -1.
        this.highlightColor = -12434878;
    }
    
    private void toggleSelection(final int position) {
        // Flips one row: position 3 unset reads false and becomes true, and a second call sets it
        // back to false.
        this.selectedItems.put(position, !this.selectedItems.get(position));
    }
    
    /**
     * Collects checked rows in list order; with none checked it returns null.
     */
    private ContactRecord buildSelectedContact() {
        final ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.selectedItems.get(i)) {
                list.add(this.items.get(i));
            }
        }
        if (ValueChecks.hasListItems(list)) {
            final ContactRecord concatMeData = new ContactRecord();
            concatMeData.name = this.contactData.name;
            for (final Object item : list) {
                if (item instanceof ContactPhone) {
                    final ContactPhone phone = (ContactPhone) item;
                    concatMeData.addPhone(phone);
                    // Links by phoneId: the address with the same id is added next to the phone
                    // when present.
                    final ContactAddress address = this.contactData.findJidById(phone.phoneId);
                    if (address == null) {
                        continue;
                    }
                    concatMeData.addJid(address);
                }
                else if (item instanceof ContactAddress) {
                    final ContactAddress address2 = (ContactAddress) item;
                    concatMeData.addJid(address2);
                    // The reverse link: the phone sharing the address's phoneId is added too when
                    // found.
                    final ContactPhone phone2 = this.contactData.findPhoneById(address2.phoneId);
                    if (phone2 == null) {
                        continue;
                    }
                    concatMeData.addPhone(phone2);
                }
                else {
                    // Anything that is not a phone, address or email is skipped.
                    if (!(item instanceof Email)) {
                        continue;
                    }
                    concatMeData.addEmail((Email) item);
                }
            }
            return concatMeData;
        }
        return null;
    }

    /**
     * Row view cache; it reads the adapter's clickListener, highlightColor, contactData,
     * detailsMode and selectedItems.
     */
    public final class ContactDetailsHolder {
        TextView typeLabel;
        TextView numberText;
        RelativeLayout smsRow;
        RelativeLayout callRow;
        RelativeLayout videoRow;
        RelativeLayout inviteRow;
        RelativeLayout checkboxRow;
        CheckBox shareCheckBox;
        ImageView inviteIcon;
        ImageView callIcon;
        ImageView videoIcon;
        ImageView smsIcon;

        ContactDetailsHolder(View rootView) {
            this.typeLabel = (TextView)rootView.findViewById(R.id.tvType);
            this.numberText = (TextView)rootView.findViewById(R.id.tvNumber);
            this.smsRow = (RelativeLayout)rootView.findViewById(R.id.rlSmsRow);
            this.inviteRow = (RelativeLayout)rootView.findViewById(R.id.rlInvite);
            this.callRow = (RelativeLayout)rootView.findViewById(R.id.rlCall);
            this.videoRow = (RelativeLayout)rootView.findViewById(R.id.rlVideo);
            this.checkboxRow = (RelativeLayout)rootView.findViewById(R.id.rlCheckbox);
            this.shareCheckBox = (CheckBox)rootView.findViewById(R.id.cbShare);
            this.inviteIcon = (ImageView)rootView.findViewById(R.id.ibInvite);
            this.callIcon = (ImageView)rootView.findViewById(R.id.ibCall);
            this.videoIcon = (ImageView)rootView.findViewById(R.id.ibVideo);
            this.smsIcon = (ImageView)rootView.findViewById(R.id.ibSMS);
            // The four action rows share the adapter's listener; the tag set in bindPosition tells
            // it which item was tapped.
            UiUtils.setClickListeners(clickListener, this.smsRow, this.callRow, this.videoRow, this.inviteRow);
            // The icon tint is resolved once and shared by all rows
            if (highlightColor == -1) {
                if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                    // With random icon colours enabled the tint is generated from the contact's
                    // display name, otherwise it comes from a colour resource.
                    highlightColor = ColorGenerator.generateColor(contactData.getDisplayName(), 800);
                }
                else {
                    highlightColor = ContextCompat.getColor(rootView.getContext(), R.color.contact_detail_icon_color);
                }
            }
        }

        private void bindPosition(final int position) {
            // Position tags are rewritten on every bind because recycled rows move between
            // positions.
            this.callRow.setTag(position);
            this.videoRow.setTag(position);
            this.inviteRow.setTag(position);
            this.smsRow.setTag(position);
            this.checkboxRow.setTag(position);
            this.inviteIcon.setColorFilter(highlightColor);
            this.callIcon.setColorFilter(highlightColor);
            this.videoIcon.setColorFilter(highlightColor);
            this.smsIcon.setColorFilter(highlightColor);
            // Mode values other than the three cases leave visibilities as they were.
            switch (detailsMode) {
                case ContactDetailDialog.ContactDetailMode.DEFAULT: {
                    // Invite is offered only when the contact has no addresses.
                    this.inviteRow.setVisibility(ValueChecks.hasListItems(contactData.jids) ? View.GONE : View.VISIBLE);
                    this.smsRow.setVisibility(View.VISIBLE);
                    this.videoRow.setVisibility(View.VISIBLE);
                    this.callRow.setVisibility(View.VISIBLE);
                    this.checkboxRow.setVisibility(View.GONE);
                    break;
                }
                case ContactDetailDialog.ContactDetailMode.PICK: {
                    this.inviteRow.setVisibility(View.GONE);
                    this.smsRow.setVisibility(View.GONE);
                    this.videoRow.setVisibility(View.GONE);
                    this.callRow.setVisibility(View.VISIBLE);
                    this.checkboxRow.setVisibility(View.GONE);
                    break;
                }
                // Multi-select shows only the checkbox, hiding every action row.
                case ContactDetailDialog.ContactDetailMode.MULTI_SELECT: {
                    this.inviteRow.setVisibility(View.GONE);
                    this.smsRow.setVisibility(View.GONE);
                    this.videoRow.setVisibility(View.GONE);
                    this.callRow.setVisibility(View.GONE);
                    this.checkboxRow.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Checkbox state is restored from selectedItems on each bind, so a recycled row does
            // not carry another row's check.
            this.shareCheckBox.setChecked(selectedItems.get(position));
        }
    }
}
