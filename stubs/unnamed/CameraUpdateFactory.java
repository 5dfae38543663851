// Stand-in for the Google Maps SDK client (not served): makes camera moves.
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(ObjectWrapperUtils.wrap(latLng));
    }
}
