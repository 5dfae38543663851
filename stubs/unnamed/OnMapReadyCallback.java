// Stand-in for the Google Maps SDK client (not served): called once the map can be used.
package unnamed;

public interface OnMapReadyCallback {
    void onMapReady(MapController map);
}
