// Stand-in for the Google Maps SDK client (not served): OnMarkerClickListener stub.
package unnamed;

/** Hands the map's OnMarkerClickListener events to the app's listener. */
public final class OnMarkerClickListenerStub implements OnMarkerClickListenerDelegate {
    /**
     * The listener is only stored, so no marker click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnMarkerClickListener listener;

    public OnMarkerClickListenerStub(MapController.OnMarkerClickListener listener) {
        this.listener = listener;
    }
}
