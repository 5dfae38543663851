/*
 * Interface with activate and deactivate hooks plus a nested listener receiving Location updates.
 */
package unnamed;

import android.location.Location;

public interface MyLocationSource {
    void activate();

    void deactivate();

    /**
     * Receives location updates.
     */
    interface LocationChangedListener {
        void onLocationChanged(Location location);
    }
}
