// Stand-in for the Google Maps SDK client (not served): info window adapter stub.
package unnamed;

/** Hands the map's info window requests to the app's adapter. */
public final class InfoWindowAdapterStub implements InfoWindowAdapterDelegate {
    /**
     * Stored only; nothing here calls it.
     */
    final MapController.InfoWindowAdapter adapter;

    public InfoWindowAdapterStub(MapController.InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }
}
