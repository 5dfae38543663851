/*
 * Replaces Geocoder's bounded getFromLocationName for tests that list this class in @Config
 * shadows. It matches case-insensitively on a substring of each address's first line and keeps the
 * order in which the addresses were added, for example "alexander" matches "Alexanderplatz 1,
 * Berlin". It stops at maxResults and ignores the bounding box.
 */
package com.bribevik.sip.gui.activities;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service for a test: Robolectric's own shadow answers only the listener
 * forms, while the app asks synchronously. Names are looked up in the addresses a test sets.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * This list is static and shared by every test, so a test clears it before adding its own
     * addresses.
     */
    static final List<Address> known = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        List<Address> found = new ArrayList<>();
        for (Address address : known) {
            if (found.size() < maxResults && address.getAddressLine(0).toLowerCase(Locale.ROOT)
                    .contains(name.toLowerCase(Locale.ROOT))) {
                found.add(address);
            }
        }
        return found;
    }
}
