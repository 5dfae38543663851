/*
 * Obtains one device location fix and reports it to a Handler as a message whose what is a UiEvent
 * ordinal. start registers this listener with both the GPS and network providers and starts a
 * 10-second timer. Each timer tick relaxes the accuracy a fix must beat. onLocationChanged reports
 * the first fix that is accurate enough; otherwise onFinish reports the newest fix seen, or a last
 * known location, or a failure. Static helpers build static-map URLs and reverse-geocode
 * coordinates.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import java.io.IOException;
import java.util.List;

import net.vtr.softphone.R;

@SuppressLint("MissingPermission")
public final class MapUtils implements LocationListener {
    private final Context context;
    LocationManager locationManager = null;
    Location lastLocation = null;
    List<String> providers = null;
    /**
     * The accuracy threshold in metres that a fix must be below to be accepted. It starts at 10
     * and is raised by the timer but never reset, so calling start again on the same object
     * continues from the raised value.
     */
    private float accuracyLimit = 10;
    private final Handler handler;

    public MapUtils(Context context, final Handler handler) {
        this.context = context;

        // services are accessed using context
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A snapshot of the providers that were enabled at construction time. Both fallback
        // searches walk this list, and providers enabled later are not in it.
        providers = locationManager.getProviders(true);
        this.handler = handler;
    }

    /**
     * Runs for 10 seconds with a tick each second. onFinish runs only if neither onLocationChanged
     * nor stop cancelled the timer first.
     */
    private final CountDownTimer timeoutTimer = new CountDownTimer(10000, 1000) {
        @Override
        public final void onTick(final long millisUntilFinished) {
            // Each tick loosens the threshold: 10 m becomes 70 m after one tick and 190 m after
            // three. Later, less accurate fixes are therefore accepted more readily.
            accuracyLimit += 60;
        }

        @Override
        public final void onFinish() {
            if (lastLocation == null) {
                // Used only when no fix arrived during the window. It tries the providers from the
                // last to the first and keeps the first non-null last known location.
                for (int i = providers.size() - 1; i >= 0; i--) {
                    lastLocation = locationManager.getLastKnownLocation(providers.get(i));
                    if (lastLocation != null) break;
                }
            }

            // lastLocation may be a fix that arrived but was too inaccurate to accept earlier. It
            // is still reported as success here.
            if (lastLocation != null && handler != null) {
                handler.sendMessage(handler.obtainMessage(UiEvent.GET_GEO_LOCATION_OK.ordinal(), lastLocation));
            }

            if (lastLocation == null && handler != null) {
                handler.sendMessage(handler.obtainMessage(UiEvent.GET_GEO_LOCATION_NOK.ordinal()));
            }

            // Unregisters from both providers, because no further fixes are wanted after the timer
            // ends.
            locationManager.removeUpdates(MapUtils.this);
        }
    };

    /**
     * Returns lastLocation unchanged if one is already held. Otherwise it queries providers from
     * the last to the first and stops at the first non-null result.
     */
    private Location findLastKnownLocation() {
        for (int i = providers.size() - 1; i >= 0; i--) {
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(providers.get(i));
            }

            if (lastLocation != null) {
                break;
            }
        }

        return lastLocation;
    }

    public final void stop() {
        locationManager.removeUpdates(this);
        timeoutTimer.cancel();
    }

    /**
     * Returns false and does nothing when GPS is disabled, even if the network provider is
     * available. Otherwise it registers for both providers with no minimum time or distance
     * between updates.
     */
    public final boolean start() {
        if (isGpsEnabled()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            timeoutTimer.start();
            return true;
        }

        return false;
    }

    public final boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * Takes the first address for the location. An IOException, such as an unavailable geocoding
     * service, yields null, and a null location also yields null.
     */
    private static Address reverseGeocode(Context ctx, Location loc) {
        Geocoder gc = new Geocoder(ctx);
        Address addr = null;
        if (loc != null) {
            try {
                addr = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1).get(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addr;
        }
        return addr;
    }
    
    private Address reverseGeocodeCoords(final double latitude, final double longitude) {
        Geocoder gc = new Geocoder(context);
        Address addr = null;
        try {
            addr = gc.getFromLocation(latitude, longitude, 1).get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addr;
    }


    @Override
    public final void onLocationChanged(final Location location) {
        if (location != null) {
            lastLocation = location;

            // A fix is stored even when rejected, so onFinish can still report it. An accepted fix
            // ends the whole request by removing updates and cancelling the timer.
            if (location.getAccuracy() < accuracyLimit) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(UiEvent.GET_GEO_LOCATION_OK.ordinal(), location));
                }

                locationManager.removeUpdates(this);
                timeoutTimer.cancel();
            }

        } else {
            Logger.logError(this, "onLocationChanged: Location returned is null!");
        }

    }

    @Override
    public final void onProviderDisabled(final String provider) {
        // Disabling either provider unregisters this listener from both. The timer keeps running,
        // so onFinish still reports the last fix or a fallback.
        locationManager.removeUpdates(this);
    }

    @Override
    public final void onProviderEnabled(final String provider) {

    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }

    /**
     * Builds a Google Static Maps request centred on the coordinates, with a red marker labelled C
     * at the same point, zoom 16 and size 300x200. %7C is the URL-encoded "|" separator. The API
     * key is read from an app string resource.
     */
    public static String staticMapUrl(final double latitude, final double longitude) {
        return "https://maps.googleapis.com/maps/api/staticmap?" + "center=" + latitude + "," + longitude + "&" + "markers=color:red%7Ccolor:red%7Clabel:C%7C" + latitude + "," + longitude + "&" + "zoom=16&sensor=false&size=300x200&" + "key=" + AppConfig.getInstance().getStringById(R.string.google_static_maps_key);
    }

    public enum MapType {
        roadmap, satellite, terrain, hybrid, EXCEPTION;

        public static MapType fromIndex(final int index) {
            final MapType[] values = MapType.values();
            // Maps an index onto the declared order: 0 gives roadmap and 3 gives hybrid. The index
            // 4 gives EXCEPTION as a declared constant, and any negative or larger index also
            // gives EXCEPTION.
            return index >= 0 && index < values.length ? values[index] : EXCEPTION;
        }
    }

    /**
     * The enum constant's name is sent verbatim as the maptype parameter, e.g. "satellite".
     */
    public static String staticMapUrl(final double latitude, final double longitude, final MapType mapType) {
        return "https://maps.googleapis.com/maps/api/staticmap?" + "center=" + latitude + "," + longitude + "&" + "markers=color:red%7Ccolor:red%7Clabel:C%7C" + latitude + "," + longitude + "&" + "zoom=16&sensor=false&" + "size=300x200&" + "maptype=" + mapType.toString() + "&" + "key=" + AppConfig.getInstance().getStringById(R.string.google_static_maps_key);
    }
}
