// Stand-in for Google Places (not served): answers findCurrentPlace from the places set through Places.setCurrentPlaces,
// as a task of the real play-services-tasks.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;

public final class PlacesClient {
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        // Ignores requested fields and permissions, unlike the SDK.
        return Tasks.forResult(new FindCurrentPlaceResponse(Places.getCurrentPlaces()));
    }
}
