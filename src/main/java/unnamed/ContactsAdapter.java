/*
 * Feeds a contact list view with rows built from contact records. setContacts sorts the records by
 * display name and puts a null header row before each new first letter. It also fills
 * sectionPositions in step with the rows, so the SectionIndexer methods can map letters to rows
 * and back. Presences are read from PresenceManager when the list is built. onPresenceUpdated and
 * markAllUnavailable can later replace them on the stored records without redrawing. getView picks
 * one of three view types per row and reuses recycled views through a holder kept in the view tag;
 * it draws presence, name, section letter and a letter avatar.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bribevik.xmpp.events.XmppUpdatePresenceEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Presence;

public final class ContactsAdapter
        extends BaseAdapter
        implements SectionIndexer {

    // Data
    private final ArrayList<ContactRecord> contacts = new ArrayList<>();
    /**
     * Holds one section index per row of contacts, header rows included, so after setContacts it
     * has the same length as contacts. For rows null, Anna, null, Ben, Bob it holds 0, 0, 1, 1, 1.
     */
    private final ArrayList<Integer> sectionPositions = new ArrayList<>();
    /**
     * Section letters in list order, rebuilt by setContacts and null before the first call. Index
     * i names the section whose header row is the first row holding i in sectionPositions.
     */
    private String[] sectionTitles;

    /**
     * Presence colours are resolved once here and reused both as label text colour and, wrapped in
     * ColorDrawables, as the state icon.
     */
    private final int onlineColor;
    private final int busyColor;
    private final int offlineColor;
    private final int awayColor;
    private final Drawable offlineIcon;
    private final Drawable onlineIcon;
    private final Drawable busyIcon;
    private final Drawable awayIcon;
    private final String supportNumber;
    private final LayoutInflater inflater;

    private final int avatarPadding;
    private final int avatarSize;

    /** Returns a new instance of this adapter. */
    public ContactsAdapter(Context context) {

        // A null context fails at once with NullPointerException, since every field below is read
        // from it.
        if (context == null) {
            throw new NullPointerException("Cannot create AContacts with a NULL Context!");
        } else {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.onlineColor = ContextCompat.getColor(context,
                                               R.color.xmpp_presence_state_online);
            this.busyColor   = ContextCompat.getColor(context,
                                               R.color.xmpp_presence_state_busy);
            this.offlineColor = ContextCompat.getColor(context,
                                                R.color.xmpp_presence_state_offline);
            this.awayColor   = ContextCompat.getColor(context,
                                               R.color.xmpp_presence_state_away);

            this.offlineIcon = new ColorDrawable(this.offlineColor);
            this.onlineIcon  = new ColorDrawable(this.onlineColor);
            this.busyIcon    = new ColorDrawable(this.busyColor);
            this.awayIcon    = new ColorDrawable(this.awayColor);

            // Support contact as a string that setContacts hands to ContactRecord.parseCsv;
            // without text no support row is added.
            this.supportNumber = context.getResources()
                                        .getString(R.string.contact_list_support_number);

            // Avatar padding and edge length are converted from 16 and 40 dp once, so getView
            // reuses the pixel values.
            this.avatarPadding = UiUtils.dpToPixels(16, context.getApplicationContext());
            this.avatarSize    = UiUtils.dpToPixels(40, context.getApplicationContext());
        }
    }

    // NOTE: this seems to be used nowhere
    private void refreshContacts(ArrayList<ContactRecord> contacts) {
        setContacts(contacts, false);
    }

    /** Sets list of contacts for this adapter. */
    public void setContacts(ArrayList<ContactRecord> contacts, boolean showSupportNumber) {

        // The empty replacement still lets the call clear both row lists and set sectionTitles to
        // an empty array.
        if (contacts == null) {
            // Treat null as an empty list
            contacts = new ArrayList<>();
        }

        // Any exception during the rebuild is printed and swallowed, and the adapter keeps
        // whatever rows were added before it.
        try {
            // Presence check
            HashMap<String, Presence> presenceMap = new HashMap<>();

            // Without a PresenceManager instance the map stays empty, so no record gets a new
            // presence and each keeps the one it already had.
            if (PresenceManager.getInstance() != null) {
                presenceMap = PresenceManager.getInstance().getPresences();
            }

            // Clearing existing lists
            this.contacts.clear();
            // Both lists are cleared together because rows and section indexes must stay aligned
            // position by position.
            this.sectionPositions.clear();

            // Sorting list
            try {
                // Sorts the caller's own list in place: null records go last, and records with
                // text names compare case-insensitively, so bob, Ben sorts as Ben, bob. Any pair
                // where one name is empty compares equal. A sort failure is printed and the list
                // is used in its current order.
                Collections.sort(contacts, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        ContactRecord contact1 = (ContactRecord) o1;
                        ContactRecord contact2 = (ContactRecord) o2;

                        if (contact1 == null && contact2 != null) {
                            return 1;
                        } else if (contact1 != null && contact2 == null) {
                            return -1;
                        } else if (contact1 != null && ValueChecks.hasText(contact1.getDisplayName())
                                && ValueChecks.hasText(contact2.getDisplayName())) {
                            return contact1.getDisplayName().compareToIgnoreCase(contact2.getDisplayName());
                        } else {
                            return 0;
                        }
                    }

                    private static int compareNames(ContactRecord contact1, ContactRecord contact2) {
                        if (contact1 == null && contact2 != null) {
                            return 1;
                        } else if (contact1 != null && contact2 == null) {
                            return -1;
                        } else if (contact1 == null) {
                            return 0;
                        } else {
                            if(ValueChecks.hasText(contact1.getDisplayName()) && ValueChecks.hasText(contact2.getDisplayName())) {
                                return contact1.getDisplayName().compareToIgnoreCase(contact2.getDisplayName());
                            }else {
                                return 0;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The support record is inserted into the caller's list at index 0 after sorting, so
            // it is the first record walked below whatever its name. If parseCsv returns false,
            // nothing is added.
            if (showSupportNumber && ValueChecks.hasText(this.supportNumber)) {
                ContactRecord supportContact = new ContactRecord();

                if (supportContact.parseCsv(this.supportNumber)) {
                    contacts.add(0, supportContact);
                }
            }

            // Starts at -1 so the first header row raises it to 0.
            int currentSectionIndex = -1;
            // Our list is sorted by name so we can be smart about separating sections
            String previousSectionDisplayName = null;
            ArrayList<String> sections = new ArrayList<>();
            for (ContactRecord contact : contacts) {
                // Records that are null or have no display name get no row at all, so getCount can
                // be smaller than the input size.
                if (contact != null && ValueChecks.hasText(contact.getDisplayName())) {
                    // The section key is the upper-cased first character, so anna and Adam share
                    // section A.
                    String sectionDisplayName = contact.getDisplayName().substring(0, 1).toUpperCase();
                    // We add SectionIndexes if previous one doesn't match current
                    if (previousSectionDisplayName == null || !ValueChecks.textEquals(sectionDisplayName, previousSectionDisplayName)) {
                        // Adding section to list
                        this.contacts.add(null);

                        previousSectionDisplayName = sectionDisplayName;
                        currentSectionIndex++;
                        // The header row gets the new section index first, so
                        // getPositionForSection finds it as the first occurrence. Because the
                        // support record comes first, Support, Anna, Sam gives rows S, Support, A,
                        // Anna, S, Sam and titles S, A, S.
                        this.sectionPositions.add(currentSectionIndex);

                        sections.add(sectionDisplayName);
                    }

                    // Presence payload
                    if (ValueChecks.hasListItems(contact.jids)) {
                        // The first address found in the presence map is used,
                        // the rest of them are dropped
                        for (ContactAddress contactAddress : contact.jids) {
                            // Walks the record's addresses in order and takes the presence of the
                            // first one found in the map; a record with no match keeps its current
                            // presence.
                            if (presenceMap.containsKey(contactAddress.jid)) {
                                contact.presence = presenceMap.get(contactAddress.jid);
                                break;
                            }
                        }
                    }

                    // Each contact row carries the index of the section it falls under, keeping
                    // sectionPositions the same length as contacts.
                    this.sectionPositions.add(currentSectionIndex);
                    this.contacts.add(contact);
                }
            }

            // Updating section titles
            this.sectionTitles = new String[sections.size()];
            // toArray fills the presized array, so sectionTitles holds exactly the header letters
            // in row order.
            sections.toArray(this.sectionTitles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Clears a list of contacts. */
    public void clearContacts() {
        if (ValueChecks.hasListItems(this.contacts)) {
            this.contacts.clear();
        }

        // Clearing the section indexes too makes getSectionForPosition return 0 for every position
        // once no rows remain; sectionTitles keeps its last value.
        this.sectionPositions.clear();
    }

    /** Event handler for XMPP presence update. */
    public void onPresenceUpdated(XmppUpdatePresenceEvent presence) {
        // Updates every stored record that lists the event's jid. A null presence in the event
        // leaves the stored one unchanged. Nothing is redrawn here; the new state shows when
        // getView next binds the row.
        for (ContactRecord contact : this.contacts) {

            if (contact != null &&
                ValueChecks.hasListItems(contact.jids) &&
                contact.hasJid(presence.jid)) {

                if (presence.presence != null) {
                    contact.presence = presence.presence;
                }
            }
        }
    }

    /** Sets every contact with jids to unavailable. */
    public void markAllUnavailable() {
        for (ContactRecord contact : this.contacts) {
            if (contact != null &&
                ValueChecks.hasListItems(contact.jids)) {
                // Records without jids are skipped, since getView hides their presence area
                // anyway; the rest get a fresh unavailable presence, which getView draws as
                // offline.
                contact.presence = new Presence(Presence.Type.unavailable);
            }
        }
    }

    /**
     * Gets a single item - contact for this adapter.
     *
     * @param position The position of a requested item
     * @return A contact
     */
    public ContactRecord getContact(int position) {
        // Negative positions, positions past the end and an empty list all give null, the same
        // value a header row holds, so getItemViewType treats them as sections.
        if (ValueChecks.hasListItems(this.contacts) && contacts.size() > position && position >= 0) {
            return contacts.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which change whenever setContacts rebuilds the rows, in line
        // with hasStableIds returning false.
        return position;
    }

    @Override
    public int getCount() {
        if (ValueChecks.hasListItems(this.contacts)) {
            return this.contacts.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        int element;

        // Check for section
        if (getContact(position) == null) {
            // Check for the first item of list
            if (position == 0) {
                // The header at row 0 gets its own type so it can use a layout separate from later
                // headers.
                element = ItemViewType.SECTION_FIRST;
            } else {
                element = ItemViewType.SECTION;
            }
        } else {
            element = ItemViewType.CONTACT;
        }

        // Subtracting one puts types in 0..2 as the list view requires with a type count of 3. A
        // header at row 0 gives 0, any other header or out-of-range row gives 1, and a contact
        // gives 2.
        return element - 1;
    }

    @Override
    public int getViewTypeCount() {
        // Three view types, one per ItemViewType constant.
        return ItemViewType.copyValues().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // Indexing the values array adds the one back, turning 0..2 into SECTION_FIRST, SECTION or
        // CONTACT.
        int item = ItemViewType.copyValues()[viewType];
        ContactRecord contact = getContact(position);
        ContactViewHolder holder;

        // Header rows return their inflated or recycled layout as is; only contact rows go on to
        // be bound. The list view passes back a convertView of the same type, so a recycled
        // contact view carries a ContactViewHolder in its tag.
        if (convertView == null) {
            // Switch for item type (section or contact)
            switch (item) {
                // Creating first element
                case ItemViewType.SECTION_FIRST:
                    return this.inflater.inflate(R.layout.adapter_contact_first_section, parent, false);

                case ItemViewType.SECTION:
                    // Creating view for section
                    return this.inflater.inflate(R.layout.adapter_contact_section, parent, false);

                case ItemViewType.CONTACT:
                    convertView = this.inflater.inflate(R.layout.adapter_contact, parent, false);
                    holder = new ContactViewHolder(convertView);

                    convertView.setTag(holder);
                    break;

                // item is always one of the three constants here, so the default branches behave
                // like CONTACT.
                default:
                    convertView = this.inflater.inflate(R.layout.adapter_contact, parent, false);
                    holder = new ContactViewHolder(convertView);

                    convertView.setTag(holder);
                    break;
            }
        } else {
            // Switch for convert view
            switch (item) {
                // Reusing first element
                case ItemViewType.SECTION_FIRST:
                    return convertView;

                case ItemViewType.SECTION:
                    // Reusing view for section
                    return convertView;

                case ItemViewType.CONTACT:
                    holder = (ContactViewHolder) convertView.getTag();
                    break;

                default:
                    holder = (ContactViewHolder) convertView.getTag();
                    break;
            }
        }

        // The holder is null only when a recycled view has no tag; then the view is returned
        // unbound.
        if (item == ItemViewType.CONTACT && contact != null && holder != null) {
            // Assign custom view
            if (ValueChecks.hasListItems(contact.jids) && !contact.isSelf()) {
                // Container and text are made visible first; applyPresenceIcon may then hide the
                // text or the icon again, depending on configuration.
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.VISIBLE);

                // Only show "dnd" status if Available.
                // When Unavailable, the item is shown with presence.unavailable.
                if (contact.presence != null) {
                    // Available with no mode or a mode other than dnd is ONLINE, or AWAY when the
                    // mode is away or xa. Available with dnd is BUSY. Any other type, such as
                    // unavailable, is OFFLINE. Types and modes are compared through their string
                    // forms.
                    if (ValueChecks.textEquals(contact.presence.getType().toString(), Presence.Type.available.toString())
                            && (contact.presence.getMode() == null || !ValueChecks.textEquals(contact.presence.getMode().toString(), Presence.Mode.dnd.toString()))) {
                        // Settings for online contact
                        // Presence: availble | dnd | xa | away | null

                        if (contact.presence.getMode() != null
                                && (ValueChecks.textEquals(contact.presence.getMode().toString(), Presence.Mode.away.toString()) ||  ValueChecks.textEquals(contact.presence.getMode().toString(), Presence.Mode.xa.toString()))) {

                            applyPresenceIcon(holder.stateIcon,
                                    holder.stateText,
                                    PresenceState.AWAY);

                        } else {

                            applyPresenceIcon(holder.stateIcon,
                                    holder.stateText,
                                    PresenceState.ONLINE);
                        }

                    } else if (ValueChecks.textEquals(contact.presence.getType().toString(), Presence.Type.available.toString()) && contact.presence.getMode() != null && ValueChecks.textEquals(contact.presence.getMode().toString(), Presence.Mode.dnd.toString())) {
                        // Settings for busy contact

                        applyPresenceIcon(holder.stateIcon,
                                holder.stateText,
                                PresenceState.BUSY);

                    } else {
                        // Contact might be offline

                        applyPresenceIcon(holder.stateIcon,
                                holder.stateText,
                                PresenceState.OFFLINE);
                    }
                } else {
                    // Contact might be offline

                    applyPresenceIcon(holder.stateIcon,
                            holder.stateText,
                            PresenceState.OFFLINE);
                }
            } else {
                // Hide whole container view when no jids or for self
                holder.infoLayout.setVisibility(View.GONE);
            }

            // Contact name
            if (ValueChecks.hasText(contact.getDisplayName())) {
                holder.nameView.setText(contact.getDisplayName());
            }

            // Section title
            if (this.sectionTitles.length > 0) {
                // Looks at the row above, which at position 0 is out of range and so counts as a
                // section. With rows null, Anna, null, Ben, Bob, Anna shows A and Ben shows B,
                // while Bob, following another contact, hides the letter.
                ContactRecord previousContact = getContact(position - 1);
                int previousContactViewType = getItemViewType(position - 1);
                if (previousContact == null || previousContactViewType != ItemViewType.CONTACT - 1) {
                    // The letter is sectionTitles at the section index stored for this row in
                    // sectionPositions.
                    if (ValueChecks.hasText(this.sectionTitles[getSectionForPosition(position)])) {
                        holder.sectionView.setText(this.sectionTitles[getSectionForPosition(position)]);
                        holder.sectionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // This property isn't reuse when not set. Nice, Android!
                    holder.sectionView.setVisibility(View.INVISIBLE);
                }
            } else {
                // This property isn't reuse when not set. Nice, Android!
                holder.sectionView.setVisibility(View.INVISIBLE);
            }

            // Contact avatar
            try {
                int avatarColor;

                // AppConfig chooses between a colour derived from the display name by
                // ColorGenerator and the fixed circular_icon_background colour.
                if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                    avatarColor = ColorGenerator.generateColor(contact.getDisplayName(), 200);
                } else {
                    avatarColor = ContextCompat.getColor(holder.stateIcon.getContext(), R.color.circular_icon_background);
                }

                // The square letter bitmap is passed to ImageLoader.displayUri with a
                // contacts-provider URI built by appending the record's sourceType. Any exception
                // is printed, and the row keeps its other bindings.
                Bitmap letterBitmap = AvatarBitmaps.createLetterAvatar(holder.stateIcon.getContext().getApplicationContext(), this.avatarSize, this.avatarSize, avatarColor, contact.getDisplayName(), this.avatarPadding);
                Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contact.sourceType);
                ImageLoader.getInstance().displayUri(contactPhotoUri, holder.avatarView, letterBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list view ask isEnabled for each row, so header rows are not
        // clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows whose type index is CONTACT minus one are enabled.
        return getItemViewType(position) == (ItemViewType.CONTACT - 1);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (this.sectionPositions.size() > sectionIndex && sectionIndex >= 0) {
            // indexOf gives the first row carrying the index, which is its header row. With
            // sectionPositions 0, 0, 1, 1, 1, section 1 maps to row 2. A negative index or one not
            // below the row count gives row 0.
            return this.sectionPositions.indexOf(sectionIndex);
        } else {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Reads the section index stored for the row; in the example row 3 gives 1, and
        // out-of-range positions fall back to section 0.
        if (this.sectionPositions.size() > position && position >= 0) {
            return this.sectionPositions.get(position);
        } else {
            return 0;
        }
    }

    @Override
    public Object[] getSections() {
        // Returns the field array itself, which is null before the first setContacts.
        return this.sectionTitles;
    }

    private void loadAvatar(ContactRecord contact, ContactViewHolder holder) {
        try {
            int avatarColor;

            if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                avatarColor = ColorGenerator.generateColor(contact.getDisplayName(), 200);
            } else {
                avatarColor = ContextCompat.getColor(holder.stateIcon.getContext(), R.color.circular_icon_background);
            }

            Bitmap letterBitmap = AvatarBitmaps.createLetterAvatar(holder.stateIcon.getContext().getApplicationContext(), this.avatarSize, this.avatarSize, avatarColor, contact.getDisplayName(), this.avatarPadding);
            Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contact.sourceType);
            ImageLoader.getInstance().displayUri(contactPhotoUri, holder.avatarView, letterBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If AppConfig turns presence display off, icon and label are both GONE. Otherwise the icon
     * shows, and the label shows only when the text option is on. The icon, label text and label
     * colour are then set for the state; an unknown state leaves them as they were.
     */
    private void applyPresenceIcon(ImageView icon,
                                   TextView description,
                                   int state) {

        if (!AppConfig.getInstance().isContactListShowOnlineState()) {
            icon.setVisibility(View.GONE);
            description.setVisibility(View.GONE);

            return ;
        }

        if (AppConfig.getInstance().isContactListShowOnlineStateText()) {
            icon.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
        }else {
            icon.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
        }

        switch (state) {
            case PresenceState.ONLINE:
                icon.setImageDrawable(this.onlineIcon);
                description.setText(icon.getContext()
                                        .getText(R.string.contact_xmpp_online));
                description.setTextColor(this.onlineColor);

                break;

            case PresenceState.BUSY:
                icon.setImageDrawable(this.busyIcon);
                description.setText(icon.getContext()
                                        .getText(R.string.contact_xmpp_busy));
                description.setTextColor(this.busyColor);

                break;

            case PresenceState.AWAY:
                icon.setImageDrawable(this.awayIcon);
                description.setText(icon.getContext()
                                        .getText(R.string.contact_xmpp_away));
                description.setTextColor(this.awayColor);

                break;

            case PresenceState.OFFLINE:
                icon.setImageDrawable(this.offlineIcon);
                description.setText(icon.getContext()
                                        .getText(R.string.contact_xmpp_offline));
                description.setTextColor(this.offlineColor);

                break;

            default:
                break;
        }
    }

    /**
     * Int constants with a private constructor in place of an enum; copyValues hands out a clone,
     * so callers cannot change the shared array.
     */
    static final class PresenceState {

        private PresenceState(String enumName, int enumPosition) { }

        public static final int ONLINE        = 1;
        public static final int AWAY          = 2;
        public static final int BUSY          = 3;
        public static final int OFFLINE       = 4;
        private static final int[] ALL_STATES = { 1, 2, 3, 4 };
        public static int[] copyValues() {
            return ALL_STATES.clone();
        }
    }

    /**
     * Values start at 1, so a view-type index is the value minus one and copyValues()[index] maps
     * it back.
     */
    static final class ItemViewType {

        private ItemViewType(String enumName, int enumPosition) { }

        public static final int SECTION_FIRST = 1;
        public static final int SECTION       = 2;
        public static final int CONTACT       = 3;

        private static final int[] ALL_TYPES  = { 1,
                                                  2,
                                                  3 };

        public static int[] copyValues() {
            return ALL_TYPES.clone();
        }
    }

    /**
     * Looks up the row's child views once per inflated layout; stored in the view tag and read
     * back when the view is recycled.
     */
    final class ContactViewHolder {

        final TextView nameView;
        final TextView sectionView;
        final ImageView avatarView;

        final RelativeLayout infoLayout;
        final TextView stateText;
        final ImageView stateIcon;

        ContactViewHolder(View view) {

            // Getting views from layout
            this.nameView = (TextView)view.findViewById(R.id.tvName);
            this.sectionView = (TextView)view.findViewById(R.id.tvSection);
            this.avatarView = (ImageView)view.findViewById(R.id.ivContact);

            this.infoLayout = (RelativeLayout)view.findViewById(R.id.rlInfo);
            this.stateText = (TextView)view.findViewById(R.id.tvOnlineState);
            this.stateIcon = (ImageView)view.findViewById(R.id.ivOnlineState);
        }

        private Context getContext() {
            // The row's context, taken from the state icon.
            return this.stateIcon.getContext();
        }
    }
}
