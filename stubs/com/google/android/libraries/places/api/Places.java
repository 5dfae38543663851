// Stand-in for Google Places (not served): the Places entry point. Places found near the device are the ones a run or
// test sets with setCurrentPlaces; nothing is fetched.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

public final class Places {
    private static String apiKey;
    private static final List<PlaceLikelihood> currentPlaces = new ArrayList<>();

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        // Ignores the context and keeps only the key; the SDK sets itself up from the context.
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient();
    }

    /** Sets the places that findCurrentPlace answers with (a run's or a test's own call). */
    public static synchronized void setCurrentPlaces(List<PlaceLikelihood> places) {
        currentPlaces.clear();
        currentPlaces.addAll(places);
    }

    public static synchronized List<PlaceLikelihood> getCurrentPlaces() {
        return new ArrayList<>(currentPlaces);
    }
}
