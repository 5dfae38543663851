/*
 * List adapter that copies a list of places into its own list. Each place gets its straight-line
 * distance and a distance label when a location and coordinates are known. Rows are then bound
 * from these fields.
 */
package unnamed;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

/**
 * The nearby places under the map, with their names and addresses; each place gets its distance
 * from the given location.
 */
public final class PlacesAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<NearbyPlace> places = new ArrayList<>();

    public PlacesAdapter(Activity activity) {
        this.activity = activity;
    }

    public void refreshData(final List<NearbyPlace> newPlaces, final Location location) {
        // Replaces the previous contents completely. An empty or null list leaves the adapter
        // empty.
        this.places.clear();
        if (ValueChecks.hasListItems(newPlaces)) {
            for (NearbyPlace place : newPlaces) {
                // Without a location or coordinates the place keeps whatever distance fields it
                // already had.
                if (location != null && place.latitude != null && place.longitude != null) {
                    float[] result = new float[1];
                    // distanceBetween writes the distance in metres into result[0].
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), place.latitude, place.longitude, result);
                    place.distance = result[0];
                    // 850.4 m gives "850 m" and 1234 m gives "1.2 km". The default locale may
                    // print a decimal comma.
                    place.distanceText = result[0] < 1000 ? String.format("%d m", Math.round(result[0]))
                            : String.format("%.1f km", result[0] / 1000f);
                }
                this.places.add(place);
            }
        }
    }

    /** Null for a position outside the list, such as the header's -1. */
    public NearbyPlace getPlace(final int position) {
        // Also returns null for an empty list or a position beyond the end.
        return position >= 0 && position < places.size() ? places.get(position) : null;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(final int position) {
        return getPlace(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is only the position, so it changes whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. Otherwise it inflates without a parent.
        View row = convertView != null ? convertView : View.inflate(activity, R.layout.adapter_places_item, null);
        // Unlike getPlace there is no bounds check here; the list view asks only for positions
        // below getCount.
        final NearbyPlace place = places.get(position);
        ((TextView) row.findViewById(R.id.tvPlaceName)).setText(place.placeName);
        ((TextView) row.findViewById(R.id.tvPlaceAddress)).setText(place.placeAddress);
        ((TextView) row.findViewById(R.id.tvPlaceDistance)).setText(place.distanceText);
        return row;
    }
}
