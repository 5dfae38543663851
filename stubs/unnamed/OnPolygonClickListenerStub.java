// Stand-in for the Google Maps SDK client (not served): OnPolygonClickListener stub.
package unnamed;

/** Hands the map's OnPolygonClickListener events to the app's listener. */
public final class OnPolygonClickListenerStub implements OnPolygonClickListenerDelegate {
    /**
     * The listener is only stored, so no polygon click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnPolygonClickListener listener;

    public OnPolygonClickListenerStub(MapController.OnPolygonClickListener listener) {
        this.listener = listener;
    }
}
