package com.bribevik.sip.gui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import unnamed.InMemoryMapDelegate;
import unnamed.InMemoryMarker;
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
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Places.setCurrentPlaces(Collections.singletonList(new PlaceLikelihood(
                new Place("place-1", "Town Hall", "1 Market Square", new LatLng(52.5206, 13.4098)), 0.9)));
    }

    @Test
    public void positionFromTheDeviceThenAPlaceIsPicked() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Play services are missing under Robolectric: the fused location fails and the GPS fallback finds the fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        InMemoryMapDelegate map = (InMemoryMapDelegate) ((MapController) field(activity, "googleMap")).delegate;
        List<InMemoryMarker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(52.52, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-9);

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Town Hall", ((TextView) list.getAdapter().getView(1, null, list).findViewById(net.vtr.softphone.R.id.tvPlaceName)).getText().toString());

        list.performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        NearbyPlace place = result.getParcelableExtra("extra_geo_location");
        assertNotNull(place);
        assertEquals("Town Hall", place.phone);
        assertEquals("1 Market Square", place.url);
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
