/*
 * Tests MapActivity under Robolectric on a device with location permissions granted, GPS and
 * network providers enabled, OpenGL ES 2.0 reported and a single current place set through Places.
 * The first test feeds a GPS fix through the location shadow and reads the marker and camera from
 * the InMemoryMapDelegate behind the activity's private googleMap field. It then taps the place
 * row and checks the NearbyPlace returned. The second installs DeviceGeocoder, types part of a
 * name, waits for LocationAutoCompleteAdapter to fill and picks the suggestion. Both tests reach
 * the map through reflection, so renaming googleMap breaks them.
 */
package com.bribevik.sip.gui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.InMemoryMapDelegate;
import unnamed.InMemoryMarker;
import unnamed.LocationAutoCompleteAdapter;
import unnamed.MapController;
import unnamed.NearbyPlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so this value declares
        // OpenGL ES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This one place, with a likelihood of 0.9, is what the test later finds at list position
        // 1.
        Places.setCurrentPlaces(Collections.singletonList(new PlaceLikelihood(
                new Place("place-1", "Town Hall", "1 Market Square", new LatLng(52.5206, 13.4098)), 0.9)));
    }

    @Test
    public void positionFromTheDeviceThenAPlaceIsPicked() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        // Idling first lets the work the activity posted during setup run before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // Play services are missing under Robolectric: the fused location fails and the GPS fallback finds the fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // googleMap is private, so field reads it by reflection; its delegate is the in-memory map
        // whose markers and camera the test checks.
        InMemoryMapDelegate map = (InMemoryMapDelegate) ((MapController) field(activity, "googleMap")).delegate;
        List<InMemoryMarker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(52.52, markers.get(0).getPosition().latitude, 1e-9);
        // Both the single marker and the camera sit on the simulated fix, 52.52 north.
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-9);

        ListView list = activity.findViewById(android.R.id.list);
        // getView builds the row at position 1 directly, so no layout pass is needed to read the
        // place name.
        assertEquals("Town Hall", ((TextView) list.getAdapter().getView(1, null, list).findViewById(net.vtr.softphone.R.id.tvPlaceName)).getText().toString());

        // No view is passed; the activity answers from the position alone, with RESULT_OK and a
        // NearbyPlace under extra_geo_location.
        list.performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        NearbyPlace place = result.getParcelableExtra("extra_geo_location");
        assertNotNull(place);
        assertEquals("Town Hall", place.placeName);
        assertEquals("1 Market Square", place.placeAddress);
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aTypedAddressIsSuggestedAndTheChosenOneMovesTheMarker() throws Exception {
        Address square = new Address(Locale.GERMANY);
        square.setAddressLine(0, "Alexanderplatz 1, Berlin");
        square.setLatitude(52.5219);
        square.setLongitude(13.4132);
        DeviceGeocoder.known.clear();
        DeviceGeocoder.known.add(square);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AutoCompleteTextView search = activity.findViewById(net.vtr.softphone.R.id.acSearch);
        search.setText("alexander");
        LocationAutoCompleteAdapter suggestions = (LocationAutoCompleteAdapter) search.getAdapter();
        // Polls for up to 10 seconds of real time, and each round moves the fake clock 200 ms, so
        // the typing delay expires and the result can be posted back.
        long end = System.currentTimeMillis() + 10000;
        while (suggestions.getCount() == 0 && System.currentTimeMillis() < end) {
            // the lookup waits for a pause in typing, then runs off the main thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertEquals(1, suggestions.getCount());

        // The listener is called directly with position 0, the only suggestion.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        InMemoryMapDelegate map = (InMemoryMapDelegate) ((MapController) field(activity, "googleMap")).delegate;
        // The marker moves to the geocoded longitude, 13.4132, and the camera follows to latitude
        // 52.5219.
        assertEquals(13.4132, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(52.5219, map.getCameraPosition().target.latitude, 1e-9);
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones; a
     * missing name throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
