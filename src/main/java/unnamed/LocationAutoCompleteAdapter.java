/*
 * Serves Address results to an autocomplete field from its own addresses list instead of
 * ArrayAdapter's internal storage. getCount, getItem and getView all read that list, and each
 * mutator calls notifyDataSetChanged after it runs. AddressFilter does no matching: it reports the
 * current list unchanged and only triggers a redraw, so whatever was loaded is shown whatever the
 * user types.
 */
package unnamed;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.vtr.softphone.R;

public final class LocationAutoCompleteAdapter extends ArrayAdapter<Address> {
    /**
     * This list is public and is the only data source for the adapter. Callers that change it
     * directly must call notifyDataSetChanged themselves.
     */
    public final ArrayList<Address> addresses;
    private final Context context;

    private Filter filter;

    public LocationAutoCompleteAdapter(Context context) {
        super(context, R.layout.adapter_autocomplete_location);
        this.context = context;
        this.addresses = new ArrayList<>();
    }

    @Override
    public void clear() {
        if(ValueChecks.hasListItems(this.addresses)) this.addresses.clear();
        notifyDataSetChanged();
    }

    public void add(final Address item) {
        if(ValueChecks.hasListItems(this.addresses)) this.addresses.add(item);
        notifyDataSetChanged();
    }

    /**
     * A null or empty collection leaves the list unchanged, but the change notification is still
     * sent.
     */
    public void addAll(final Collection<? extends Address> collection) {
        if(ValueChecks.hasCollectionItems(collection)) this.addresses.addAll(collection);
        notifyDataSetChanged();
    }

    public void addAll(final Address... items) {
        if(ValueChecks.hasListItems(this.addresses)) Collections.addAll(this.addresses, items);
        notifyDataSetChanged();
    }

    /**
     * Clears before copying, so the list ends up exactly equal to newAddresses. A null argument
     * throws at addAll after the list has already been emptied.
     */
    public void replaceAll(final List<Address> newAddresses) {
        this.addresses.clear();
        this.addresses.addAll(newAddresses);
        notifyDataSetChanged();
    }

    public void insert(final Address object, final int index) {
        if(ValueChecks.hasListItems(this.addresses)) this.addresses.add(index, object);
        notifyDataSetChanged();
    }

    public void remove(final Address object) {
        if(ValueChecks.hasListItems(this.addresses)) this.addresses.remove(object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Address getItem(int position) {
        return getAddress(position);
    }

    public Address getAddress(int position) {
        // No bounds check: a position outside the list throws IndexOutOfBoundsException.
        return addresses.get(position);
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View viewTemplate;
        // With no recycled view, the row is inflated without a parent.
        if(convertView == null) viewTemplate = View.inflate(context, R.layout.adapter_autocomplete_location, null);
        else viewTemplate = convertView;

        final TextView name = viewTemplate.findViewById(R.id.tvName);
        final TextView locality = viewTemplate.findViewById(R.id.tvLocality);

        final Address address = getAddress(position);
        if (address != null) {
            locality.setVisibility(View.VISIBLE);
            name.setVisibility(View.VISIBLE);
            // The name is the first address line when at least one line exists (max index ≥ 0),
            // otherwise the feature name. If neither exists, a recycled row keeps its old name
            // text.
            if (address.getMaxAddressLineIndex() >= 0) name.setText(address.getAddressLine(0));
            else if (ValueChecks.hasText(address.getFeatureName())) name.setText(address.getFeatureName());
            if (ValueChecks.hasText(address.getLocality())) locality.setText(address.getLocality());
            else if (address.getMaxAddressLineIndex() > 1) locality.setText(address.getAddressLine(2));
            else locality.setVisibility(View.GONE);
        }

        return viewTemplate;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        if(filter == null) filter = new AddressFilter();
        return filter;
    }


    final class AddressFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults filterResults = new FilterResults();

            // The live list itself is handed over as the result values, not a copy, and the typed
            // constraint is ignored.
            filterResults.values = LocationAutoCompleteAdapter.this.addresses;
            filterResults.count = LocationAutoCompleteAdapter.this.addresses.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results are not read, because getView already reads addresses directly; only a
            // redraw is requested.
            notifyDataSetChanged();
        }
    }
}
