// Stand-in for the Google Maps SDK client (not served): the map fragment. Instead of Google's
// renderer it shows an empty frame and hands the app a MapController over an in-memory map (InMemoryMapDelegate)
// that keeps the map type, the markers and the camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import unnamed.InMemoryMapDelegate;
import unnamed.MapController;
import unnamed.OnMapReadyCallback;

public class SupportMapFragment extends Fragment {
    private MapController map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty frame here; the SDK shows the map.
        return new FrameLayout(inflater.getContext());
    }

    /** Hands the map to the callback on the main thread, as the SDK does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread works here; the SDK requires the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) {
                map = new MapController(new InMemoryMapDelegate());
            }
            callback.onMapReady(map);
        });
    }
}
