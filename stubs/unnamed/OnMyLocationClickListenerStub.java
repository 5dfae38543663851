// Stand-in for the Google Maps SDK client (not served): OnMyLocationClickListener stub.
package unnamed;

/** Hands the map's OnMyLocationClickListener events to the app's listener. */
public final class OnMyLocationClickListenerStub implements OnMyLocationClickListenerDelegate {
    /**
     * The listener is only stored, so no location click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnMyLocationClickListener listener;

    public OnMyLocationClickListenerStub(MapController.OnMyLocationClickListener listener) {
        this.listener = listener;
    }
}
