// Stand-in for the Google Maps SDK client (not served): OnMyLocationChangeListener stub.
package unnamed;

/** Hands the map's OnMyLocationChangeListener events to the app's listener. */
public final class OnMyLocationChangeListenerStub implements OnMyLocationChangeListenerDelegate {
    /**
     * The listener is only stored, so no location change reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnMyLocationChangeListener listener;

    public OnMyLocationChangeListenerStub(MapController.OnMyLocationChangeListener listener) {
        this.listener = listener;
    }
}
