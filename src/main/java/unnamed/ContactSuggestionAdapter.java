/*
 * Supplies phone-number suggestions for an autocomplete field, leaving out the numbers given at
 * construction. Typing drives ContactsFilter. performFiltering runs on the Filter's worker thread:
 * it lower-cases the typed text and asks ContactStore for matching numbers, minus the excluded
 * ones. publishResults then runs on the UI thread, replaces the adapter's contents and notifies.
 * getView binds the name and number, builds a round letter avatar and hands it to ImageLoader with
 * the contact's photo URI. One lock object guards both the search and the clear-and-add step.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class ContactSuggestionAdapter extends ArrayAdapter<ContactPhone> {
    private final Object lock = new Object();
    private final ArrayList<String> excludedNumbers = new ArrayList<>();
    private LayoutInflater inflater;
    private Filter filter;

    private final Context context;
    private final int iconSizePx;
    private final int iconSmallPx;

    /**
     * The excluded numbers are copied into this adapter's own list, so later changes to the
     * caller's list do not affect filtering. A null or empty argument leaves the list empty.
     */
    public ContactSuggestionAdapter(Context context, ArrayList<String> excludedNumbers) {
        super(context, R.layout.adapter_autocomplete);
        this.context = context;
        if(ValueChecks.hasListItems(excludedNumbers)) this.excludedNumbers.addAll(excludedNumbers);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The 16dp value is passed as the last argument of createLetterAvatar. The 40dp value is
        // the avatar's width and height.
        iconSmallPx = UiUtils.dpToPixels(16, context.getApplicationContext());
        iconSizePx = UiUtils.dpToPixels(40, context.getApplicationContext());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ContactPhone member = getItem(position);
        ContactViewHolder viewHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_autocomplete, parent, false);

            viewHolder = new ContactViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else viewHolder = (ContactViewHolder) convertView.getTag();

        // If member is null, a recycled row keeps its previous name, number and photo.
        if(member != null) {
            viewHolder.nameView.setText(member.getDisplayLabel());
            viewHolder.numberView.setText(member.getDisplayNumber());

            try {
                final int background;
                // The background is derived from the display label via ColorGenerator (with 200 as
                // the second argument) when random colours are on. Otherwise it is the fixed
                // circular_icon_background colour.
                if(AppConfig.getInstance().isCircularIconColorRandomEnabled())
                    background = ColorGenerator.generateColor(member.getDisplayLabel(), 200);
                else background = ContextCompat.getColor(context, R.color.circular_icon_background);
                // Any exception while building or loading the avatar is printed and does not stop
                // the row from being returned with its texts set.
                final Bitmap icon = AvatarBitmaps.createLetterAvatar(context, iconSizePx, iconSizePx,
                        background, member.getDisplayLabel(), iconSmallPx);
                // The contact photo is looked up by contactId as a contact id. The generated letter
                // avatar is passed along with it.
                ImageLoader.getInstance().displayUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, member.contactId), viewHolder.photoView, icon);
            } catch(final Exception ex) { ex.printStackTrace(); }
        }

        return convertView;
    }

    private void bindContactIcon(final ContactPhone member, final ContactViewHolder holderRef) {
        try {
            final int background;
            if(AppConfig.getInstance().isCircularIconColorRandomEnabled())
                background = ColorGenerator.generateColor(member.getDisplayLabel(), 200);
            else background = ContextCompat.getColor(context, R.color.circular_icon_background);
            final Bitmap icon = AvatarBitmaps.createLetterAvatar(context, iconSizePx, iconSizePx,
                    background, member.getDisplayLabel(), iconSmallPx);
            ImageLoader.getInstance().displayUri(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, member.contactId), holderRef.photoView, icon);
        } catch(final Exception ex) { ex.printStackTrace(); }
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created lazily on first request and then reused, so every caller shares one
        // ContactsFilter instance.
        if (filter == null) filter = new ContactsFilter();
        return filter;
    }

    final class ContactViewHolder {
        final TextView nameView;
        final ImageView photoView;
        final TextView numberView;

        public ContactViewHolder(final View itemView) {
            nameView = itemView.findViewById(R.id.tvName);
            photoView = itemView.findViewById(R.id.ivContact);
            numberView = itemView.findViewById(R.id.tvNumber);
        }
    }

    final class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            ArrayList<ContactPhone> values;
            // Empty input gives an empty list with count 0, so clearing the field empties the
            // suggestions instead of searching every number.
            if(ValueChecks.isEmptyText(constraint)) {
                synchronized(lock) {
                    values = new ArrayList<>();
                }

                filterResults.values = values;
                filterResults.count = 0;
            } else {
                // The search text is lower-cased before the lookup; for example, "Ann" is sent to
                // ContactStore as "ann".
                final String prefix = constraint.toString().toLowerCase();
                synchronized(lock) {
                    values = ContactStore.getInstance().searchNumbersExcluding(prefix, excludedNumbers);
                }
            }
            
            filterResults.values = values;
            // A null result from the search is reported as count 0. That count makes
            // publishResults clear the list instead of casting null.
            filterResults.count = values != null ? values.size() : 0;
            Logger.logVerbose(this, "result count for %s: %d", constraint, filterResults.count);

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A positive count means values holds the ArrayList built in performFiltering. Any
            // other count only clears. Both branches hold the lock so they cannot interleave with
            // a search.
            if(results.count > 0) {
                synchronized(lock) {
                    clear();
                    addAll((ArrayList<ContactPhone>) results.values);
                }
            } else {
                synchronized(lock) {
                    clear();
                }
            }

            // Called once after either branch, so the bound view redraws even when the suggestions
            // became empty.
            notifyDataSetChanged();
        }
    }
}
