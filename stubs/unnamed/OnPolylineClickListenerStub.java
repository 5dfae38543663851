// Stand-in for the Google Maps SDK client (not served): OnPolylineClickListener stub.
package unnamed;

/** Hands the map's OnPolylineClickListener events to the app's listener. */
public final class OnPolylineClickListenerStub implements OnPolylineClickListenerDelegate {
    /**
     * The listener is only stored, so no polyline click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnPolylineClickListener listener;

    public OnPolylineClickListenerStub(MapController.OnPolylineClickListener listener) {
        this.listener = listener;
    }
}
