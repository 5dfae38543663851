/*
 * Backs a list screen of settings-style entries: callers fill the public items list, and getView
 * turns each MoreItem into one of three row layouts chosen by its type. Inflated rows are reused
 * through view holders kept in each row's tag, so binding only refills text and icons. Plain rows
 * get a circular bitmap built from a named drawable or from the title's letters. The profile row
 * starts a background ProfileImageTask on each bind, which loads the user's own contact and photo
 * and caches them in ownContact and ownAvatar so that later binds can return them without reading
 * contacts again.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevik.sip.MainApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

public final class MoreAdapter extends BaseAdapter {

    /**
     * The list order is the row order: position n shows items.get(n), and getEntry returns null
     * for positions at or past the end.
     */
    public final List<MoreItem> items = new ArrayList<MoreItem>();
    public final Activity activity;

    private final LayoutInflater inflater;
    /**
     * Converted from 12dp to pixels once; passed to the avatar builders as the inner icon or
     * letter size.
     */
    private final int smallSize;
    /**
     * Converted from 40dp to pixels; used as both width and height of every generated row bitmap.
     */
    private final int largeSize;

    /**
     * Written only by ProfileImageTask.onPostExecute on the UI thread and read by later tasks in
     * doInBackground; it is reused only when ownContact is also set.
     */
    private Bitmap ownAvatar;
    public ContactRecord ownContact;

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so ids move when items change, which is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public Object getItem(final int position) {
        return getEntry(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false here together with isEnabled returning true means every row, headings
        // included, is reported as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public MoreAdapter(final Activity activity) {
        super();

        // Fails fast, because the constructor and getView use the activity for the inflater,
        // resources and strings.
        if (activity == null) {
            throw new NullPointerException("Cannot create AMore with an Activity that is NULL!");
        }

        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        smallSize = UiUtils.dpToPixels(12, activity.getApplicationContext());
        largeSize = UiUtils.dpToPixels(40, activity.getApplicationContext());
    }

    /**
     * Filter list to remove unsupported or invalid items
     *
     * @param items list with all items
     */
    private void filterItems(final List<MoreItem> items) {
        // Clears the adapter's list first, so the argument fully replaces its contents. The
        // configuration wizard switch is dropped below Android M (API 23).
        this.items.clear();
        for (MoreItem item : items) {
            if (item.type == ItemViewType.TYPE_SWITCH
                    && ValueChecks.textEquals(item.key, activity.getString(R.string.more_tab_configuration_wizard))
                    && !DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
                continue;
            }
            this.items.add(item);
        }
    }

    private ContactRecord getOwnContact() {
        return ownContact;
    }

    public MoreItem getEntry(final int position) {
        // An empty list or a position at or past the end gives null. A negative position passes
        // both checks, so items.get throws IndexOutOfBoundsException.
        if (ValueChecks.hasListItems(items) && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
	public int getViewTypeCount() {
		// Five view types, one per constant in ItemViewType, so ListView keeps a separate pool of
		// recycled rows for each.
		return ItemViewType.values().length;
	}

	@Override
	public int getItemViewType(final int position) {
		// Shifts the 1-based type to the 0-based range ListView requires, for example TYPE_HEADING
		// 5 becomes 4. A position with no entry makes getEntry return null and this throws
		// NullPointerException.
		return getEntry(position).type - 1;
	}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Maps the 0-based index back to the constant. Because VALUES is in numeric order, this
        // equals entry.type: type 3 gives index 2, and VALUES[2] is 3.
        final int type = ItemViewType.values()[getItemViewType(position)];
        final MoreItem entry = getEntry(position);

        ProfileViewHolder profileViewHolder = null;
        InfoViewHolder infoViewHolder = null;
        HeadingViewHolder headingViewHolder = null;

        // A fresh row is inflated without attaching it to the parent, and its holder is stored in
        // the tag so that recycled rows skip findViewById.
        if (view == null) {
            switch (type) {
                case ItemViewType.TYPE_PROFILE: {
                    view = inflater.inflate(R.layout.adapter_more_profile, parent, false);
                    profileViewHolder = new ProfileViewHolder(view);
                    view.setTag(profileViewHolder);
                    break;
                }
                case ItemViewType.TYPE_ACTION:
                case ItemViewType.TYPE_INFO:
                case ItemViewType.TYPE_SWITCH: {
                    view = inflater.inflate(R.layout.adapter_more, parent, false);
                    infoViewHolder = new InfoViewHolder(view);
                    view.setTag(infoViewHolder);
                    break;
                }
                case ItemViewType.TYPE_HEADING:
                    view = inflater.inflate(R.layout.adapter_more_heading, parent, false);
                    headingViewHolder = new HeadingViewHolder(view);
                    view.setTag(headingViewHolder);
                    break;
            }
        } else {
            // ListView only passes back a row created for the same view type, so the tag holds the
            // matching holder class and the cast holds.
            switch (type) {
                case ItemViewType.TYPE_PROFILE:
                    profileViewHolder = (ProfileViewHolder) view.getTag();
                    break;
                case ItemViewType.TYPE_ACTION:
                case ItemViewType.TYPE_INFO:
                case ItemViewType.TYPE_SWITCH:
                    infoViewHolder = (InfoViewHolder) view.getTag();
                    break;
                case ItemViewType.TYPE_HEADING:
                    headingViewHolder = (HeadingViewHolder) view.getTag();
            }
        }

        if (entry != null) {
            switch (type) {
                case ItemViewType.TYPE_PROFILE: {
                    if (profileViewHolder != null) {
                        // The email is shown only when the resolver finds one and the vCard
                        // profile mode is off; in vCard mode the name comes from the task instead.
                        final AccountEmailResolver accountEmailResolver = new AccountEmailResolver(activity);

                        if (ValueChecks.hasText(accountEmailResolver.getUserEmail()) && !AppConfig.getInstance().isShowVcardProfile()) {
                            profileViewHolder.ownEmailText.setText(accountEmailResolver.getUserEmail());
                        } else {
                            profileViewHolder.ownEmailText.setVisibility(View.GONE);
                        }

                        final String telephoneNumber = AppConfig.getInstance().getStringById(R.string.user_telephone_number);

                        if (ValueChecks.hasText(telephoneNumber) && !AppConfig.getInstance().isShowVcardProfile()) {
                            profileViewHolder.ownNumberText.setText(telephoneNumber);
                        } else {
                            profileViewHolder.ownNumberText.setVisibility(View.GONE);
                        }

                        // A new task starts on every bind of the profile row and writes its result
                        // into this holder when it finishes.
                        AsyncTaskExecutor.executeOnThreadPool(new ProfileImageTask(profileViewHolder), new Void[0]);
                    }
                    break;
                }
                case ItemViewType.TYPE_ACTION:
                case ItemViewType.TYPE_INFO: {
                    if (infoViewHolder != null) {

                        // The label is only set when the title is non-empty.
                        // Otherwise the recycled row keeps whatever text it had.
                        if (ValueChecks.hasText(entry.title)) {
                            infoViewHolder.descriptionText.setText(entry.title);
                        }
                        loadIcon(entry.iconName, entry.title, infoViewHolder.iconView);
                    }
                    break;
                }
                case ItemViewType.TYPE_HEADING: {
                    if (headingViewHolder != null) {
                        // Headings display the entry's key rather than its title.
                        if (ValueChecks.hasText(entry.key)) {
                            headingViewHolder.headingText.setText(entry.key);
                        }
                    }
                    break;
                }
                case ItemViewType.TYPE_SWITCH: {
                    if (infoViewHolder != null) {

                        // A switch row is filled only when its key equals one of these ten string
                        // resources; any other switch row keeps whatever the view showed before.
                        if (ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_in_app_billing))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_invite_friends))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_rate_app))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_changelog))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_licenses))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_send_log))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_register_push_token))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_notification_channels))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_configuration_wizard))
                                || ValueChecks.textEquals(entry.key, activity.getString(R.string.more_tab_logout))) {
                            infoViewHolder.descriptionText.setText(entry.title);
                            loadIcon(entry.iconName, entry.title, infoViewHolder.iconView);
                        }
                    }
                }
            }
        }
        return view;
    }

    /**
     * Uses the named drawable from R.drawable when it exists, otherwise a letter avatar
     * from the title. The background colour is either derived from the title or fixed.
     */
    private void loadIcon(final String iconName, final String title, final ImageView imageView) {
        // Any failure while building the bitmap is printed, and the ImageView keeps its previous
        // image.
        try {
            int color;
            if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                color = ColorGenerator.generateColor(title, 200);
            } else {
                color = ContextCompat.getColor(activity, R.color.circular_icon_background);
            }

            // A -1 result means there is no drawable field with that name, so the letter avatar
            // built from the title is used instead.
            final int iconId = getResourceId(iconName, R.drawable.class);
            if (iconId != -1) {
                final Bitmap icon = AvatarBitmaps.createImageAvatar(activity.getBaseContext(), largeSize, largeSize, color, smallSize, iconId);
                imageView.setImageBitmap(icon);
            } else {
                final Bitmap icon = AvatarBitmaps.createLetterAvatar(activity.getBaseContext(), largeSize, largeSize, color, title, smallSize);
                imageView.setImageBitmap(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getResourceId(final String name, final Class<?> type) {
        try {
            if (ValueChecks.hasText(name)) {
                // Reflection on the generated R.drawable class: an unknown name throws
                // NoSuchFieldException, which is caught below and gives -1.
                final Field field = type.getDeclaredField(name);
                // The field is static, so getInt ignores the object argument and returns the
                // resource id.
                return field.getInt(field);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Caches the profile row's child views. The image and data layouts are looked up here but
     * never read in this adapter.
     */
    final class ProfileViewHolder {
        final RelativeLayout profileImageLayout;
        final ImageView ownImageView;
        final TextView ownNameText;
        final TextView ownNumberText;
        final TextView ownEmailText;
        final LinearLayout profileDataLayout;

        ProfileViewHolder(final View view) {
            this.profileImageLayout = (RelativeLayout) view.findViewById(R.id.profileImage);
            this.profileDataLayout = (LinearLayout) view.findViewById(R.id.profileData);
            this.ownImageView = (ImageView) view.findViewById(R.id.ownImage);
            this.ownNameText = (TextView) view.findViewById(R.id.ownName);
            this.ownNumberText = (TextView) view.findViewById(R.id.ownNumber);
            this.ownEmailText = (TextView) view.findViewById(R.id.ownEmail);
        }
    }

    final class InfoViewHolder {
        final TextView descriptionText;
        final ImageView iconView;

        InfoViewHolder(final View view) {
            this.descriptionText = (TextView) view.findViewById(R.id.more_description);
            this.iconView = (ImageView) view.findViewById(R.id.ivMore);
        }
    }

    final class HeadingViewHolder {
        final TextView headingText;

        HeadingViewHolder(final View view) {
            this.headingText = (TextView) view.findViewById(R.id.more_heading);
        }
    }

    /**
     * Loads the user's own contact and photo off the UI thread. doInBackground stores the contact
     * in loadedContact, and onPostExecute reads it on the UI thread to fill the holder and the
     * adapter's caches.
     */
    final class ProfileImageTask extends EventAsyncTask<Void, Void, Bitmap> {
        private final ProfileViewHolder holder;

        private ContactRecord loadedContact;

        ProfileImageTask(final ProfileViewHolder holder) {
            super();

            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            final MainApplication mainApplication = MainApplication.getInstance();
            // If the application instance is missing, the task returns no bitmap and no contact,
            // so only the permission check in onPostExecute can still run.
            if (mainApplication == null) {
                return null;
            }
            // In vCard mode, a stored contact for the account's bare JID that has a display name
            // ends the work here with a null bitmap. onPostExecute then shows that name and hides
            // the image.
            if (AppConfig.getInstance().isShowVcardProfile()) {
                // take own vcard contact
                final String owner = AppConfig.getInstance().getXmppBareJid();
                this.loadedContact = ContactStore.getInstance().findContactBySipUri(owner);
                if (loadedContact != null && ValueChecks.hasText(loadedContact.getDisplayName())) {
                    return null;
                }
            }

            // A contact and avatar cached by an earlier run are reused, so the contacts provider
            // is not queried again.
            if (getOwnContact() != null && ownAvatar != null) {
                loadedContact = getOwnContact();
                return ownAvatar;
            }

            final ContactsReader reader = new ContactsReader(mainApplication);
            try {
                loadedContact = reader.loadProfile();
                // A photo is loaded only when the profile has a lookup key; a read error is logged
                // and treated as no photo.
                if (loadedContact != null && ValueChecks.hasText(loadedContact.lookupKey)) {
                    return reader.loadPhotoFromUri(loadedContact.lookupKey);
                }
            } catch (Exception ex) {
                Logger.logError(this, "Loading profile image failed!");
            }
            return null;
        }

        @Override
        public void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The adapter-level ownContact is updated only when the loaded contact has a display
            // name, so a nameless result never replaces a cached one.
            if (this.loadedContact != null && ValueChecks.hasText(this.loadedContact.getDisplayName())) {
                this.holder.ownNameText.setText(this.loadedContact.getDisplayName());
                ownContact = this.loadedContact;
            }
            if (bitmap != null) {
                this.holder.ownImageView.setImageBitmap(bitmap);
                ownAvatar = bitmap;
            } else if (AppConfig.getInstance().isShowVcardProfile()) {
                ownAvatar = null;
                this.holder.ownImageView.setVisibility(View.GONE);
            }

            final Context context = MainApplication.getInstance();
            // When no contact was found and contacts permission is missing, the name field shows a
            // permission message instead.
            if (this.loadedContact == null && context != null) {
                if (!ActivityHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    this.holder.ownNameText.setText(context.getString(R.string.show_own_contact_error_permission_denied));
                }
            }
        }
    }

    // View types of the entries, numbered from 1
    public static final class ItemViewType {
        public static final int TYPE_PROFILE = 1;
        public static final int TYPE_ACTION = 2;
        public static final int TYPE_SWITCH = 3;
        public static final int TYPE_INFO = 4;
        public static final int TYPE_HEADING = 5;
        /**
         * Kept in ascending numeric order so that values()[type - 1] == type for every constant.
         */
        private static final int[] VALUES = {TYPE_PROFILE, TYPE_ACTION, TYPE_SWITCH, TYPE_INFO, TYPE_HEADING};

        private ItemViewType() {
        }

        public static int[] values() {
            // Returns a copy of the array, so callers cannot change the shared table.
            return (int[]) VALUES.clone();
        }
    }
}
