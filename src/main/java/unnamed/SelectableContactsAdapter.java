/*
 * Shows contact phones as rows with a letter-avatar photo and a checkbox whose behaviour depends
 * on mode. members holds the rows. selectedMembers maps a row position to its chosen ContactPhone;
 * toggleSelection flips an entry, and getView reads it when mode is MODE_CHECKED.
 * setMembersFromGroups and addMember fill members without notifying, so the caller must call
 * notifyDataSetChanged after them. Because selection is keyed by position, changing members does
 * not update selectedMembers, and its keys then point at whatever rows now sit there.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class SelectableContactsAdapter extends BaseAdapter {
    private final Activity activity;
    public ArrayList<ContactPhone> members;
    /**
     * Keys are row positions at the time of selection; values are the ContactPhone then at that
     * position.
     */
    public final SparseArray<ContactPhone> selectedMembers = new SparseArray<>();
    private final LayoutInflater inflater;
    /**
     * The avatar is 56dp square, and 16dp is passed as createLetterAvatar's last argument.
     */
    private final int paddingPx;
    private final int iconSizePx;
    /**
     * Starts hidden, so checkboxes stay invisible until mode is changed.
     */
    public int mode = AdapterMode.MODE_HIDDEN;

    public SelectableContactsAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.paddingPx = UiUtils.dpToPixels(16, activity.getApplicationContext());
        this.iconSizePx = UiUtils.dpToPixels(56, activity.getApplicationContext());
        this.members = new ArrayList<>();
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    private void clearMembers() {
        // Notifies the view but does not touch selectedMembers.
        this.members.clear();
        notifyDataSetChanged();
    }

    private void removeSelected(final SparseArray<ContactPhone> selected) {
        // Returns early when there are no members or no selection. removeAll matches by
        // ContactPhone.equals, and the method neither notifies nor clears the selection.
        if(members.size() <= 0 || selected == null || selected.size() <= 0) return;
        final ArrayList<ContactPhone> selectedItems = new ArrayList<>();
        for(int i = 0; i < selected.size(); i++) {
            final ContactPhone contactSelected = selected.valueAt(i);
            selectedItems.add(contactSelected);
        }
        if(ValueChecks.hasListItems(selectedItems)) members.removeAll(selectedItems);
    }

    private ArrayList<ContactPhone> getMembers() {
        return members;
    }

    private void replaceMembers(ArrayList<ContactPhone> withMembers) {
        // A null argument leaves members unchanged. Unlike clearMembers, this does not notify.
        if(withMembers != null) {
            this.members.clear();
            this.members.addAll(withMembers);
        }
    }

    private ArrayList<ContactPhone> getSelectedMembers() {
        final ArrayList<ContactPhone> result = new ArrayList<>();
        // SparseArray.valueAt walks keys in ascending order, so the result is ordered by row
        // position, not by selection order.
        for(int i = 0; i < selectedMembers.size(); i++) {
            final ContactPhone member = selectedMembers.valueAt(i);
            result.add(member);
        }
        return result;
    }

    /**
     * Keeps each phone whose phoneId equals the phoneId of any of the same contact's addresses.
     * Contacts lacking either list are skipped. The break adds a phone at most once even when
     * several addresses match. Like addMember and replaceMembers, this does not notify the view;
     * callers must.
     */
    public void setMembersFromGroups(ArrayList<ContactRecord> contacts) {
        // A null list leaves members untouched. A non-null list always clears members first, even
        // if it then yields no phones.
        if(contacts != null) {
            this.members.clear();
            for(final ContactRecord contact : contacts) {
                if(contact == null) continue;
                if(contact.jids == null || contact.phones == null) continue;
                final ArrayList<ContactAddress> thisContactJIDs = contact.jids;
                final ArrayList<ContactPhone> thisContactPhones = contact.phones;
                for(final ContactPhone contactPhone : thisContactPhones) {
                    for(final ContactAddress contactAddress : thisContactJIDs) {
                        if(contactAddress.phoneId == contactPhone.phoneId) {
                            this.members.add(contactPhone);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. Like setMembersFromGroups, this does not notify, and each add scans all
     * current members once.
     */
    public void addMember(ContactPhone member) {
        if(member != null) {
            for(final ContactPhone alreadySet : members){
                // An entry whose normalizedNumber is already present is ignored.
                if(ValueChecks.textEquals(member.normalizedNumber, alreadySet.normalizedNumber)) return;
            }
            this.members.add(member);
        }
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public ContactPhone getItem(int position) {
        return getMember(position);
    }


    public ContactPhone getMember(int position) {
        // Positions at or past the end return null. A negative position still reaches
        // ArrayList.get and throws.
        if(members.size() > position) return members.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactPhone member = getMember(position);
        MemberViewHolder viewHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_choose_group_chat_members, parent, false);
            viewHolder = new MemberViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else viewHolder = (MemberViewHolder) convertView.getTag();

        viewHolder.nameView.setText(member.getDisplayLabel());
        viewHolder.numberView.setText(member.getDisplayNumber());
        final ImageView photoView = viewHolder.photoView;
        try {
            final int background;
            if(AppConfig.getInstance().isCircularIconColorRandomEnabled())
                background = ColorGenerator.generateColor(member.getDisplayLabel(), 200);
            else background = ContextCompat.getColor(activity, R.color.circular_icon_background);
            final Bitmap icon = AvatarBitmaps.createLetterAvatar(activity.getBaseContext(), iconSizePx, iconSizePx,
                    background, member.getDisplayLabel(), paddingPx);
            final Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, member.contactId);
            ImageLoader.getInstance().displayUri(contactPhotoUri, photoView, icon);
        } catch(final Exception ex) { ex.printStackTrace(); }

        // Hidden mode unchecks and hides the box. Visible mode shows it but keeps whatever checked
        // state the recycled view had. Checked mode sets the box from selectedMembers at this
        // position. Any other mode value leaves the box untouched.
        if(mode == AdapterMode.MODE_HIDDEN) {
            viewHolder.checkBox.setChecked(false);
            viewHolder.checkBox.setVisibility(View.GONE);
        } else if(mode == AdapterMode.MODE_VISIBLE)
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        else if(mode == AdapterMode.MODE_CHECKED) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if(selectedMembers.get(position) != null) viewHolder.checkBox.setChecked(true);
            else viewHolder.checkBox.setChecked(false);
        }

        return convertView;
    }

    private void loadMemberIcon(final ContactPhone contact, final ImageView view) {
        try {
            final ImageLoader imageLoader = ImageLoader.getInstance();
            final int background;
            if(AppConfig.getInstance().isCircularIconColorRandomEnabled())
                background = ColorGenerator.generateColor(contact.getDisplayLabel(), 200);
            else background = ContextCompat.getColor(activity, R.color.circular_icon_background);
            final Bitmap avatar = AvatarBitmaps.createLetterAvatar(activity.getBaseContext(), iconSizePx, iconSizePx,
                    background, contact.getDisplayLabel(), paddingPx);
            final Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactId);
            imageLoader.displayUri(contactPhotoUri, view, avatar);
        } catch(final Exception ex) { ex.printStackTrace(); }
    }

    /**
     * v must be a row containing the cbDelete checkbox. Selecting stores getMember(position), and
     * deselecting removes the key, so two calls on the same row restore its state.
     */
    private void toggleSelection(final int position, final View v) {
        final CheckBox selectCheckBox;
        if(selectedMembers.get(position) != null) {
            selectedMembers.remove(position);
            selectCheckBox = v.findViewById(R.id.cbDelete);
            selectCheckBox.setChecked(false);
        } else {
            selectedMembers.put(position, getMember(position));
            selectCheckBox = v.findViewById(R.id.cbDelete);
            selectCheckBox.setChecked(true);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Integer mode constants 1 to 3 compared against mode in getView. values hands out a clone so
     * VALUES cannot be changed from outside.
     */
    public static final class AdapterMode {
        public static final int MODE_HIDDEN = 1;
        public static final int MODE_VISIBLE = 2;
        public static final int MODE_CHECKED = 3;
        private static final int[] VALUES = {MODE_HIDDEN, MODE_VISIBLE, MODE_CHECKED};

        private AdapterMode() { }

        private static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Looks up the photo, name, number and checkbox views once per inflated row.
     */
    final class MemberViewHolder {
        final ImageView photoView;
        final TextView nameView;
        final TextView numberView;
        final CheckBox checkBox;

        MemberViewHolder(final View itemView) {
            photoView = itemView.findViewById(R.id.ivContact);
            nameView = itemView.findViewById(R.id.tvName);
            numberView = itemView.findViewById(R.id.tvPhoneNumber);
            checkBox = itemView.findViewById(R.id.cbDelete);
        }
    }
}
