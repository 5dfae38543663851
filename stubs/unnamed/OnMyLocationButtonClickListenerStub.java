// Stand-in for the Google Maps SDK client (not served): OnMyLocationButtonClickListener stub.
package unnamed;

/** Hands the map's OnMyLocationButtonClickListener events to the app's listener. */
public final class OnMyLocationButtonClickListenerStub implements OnMyLocationButtonClickListenerDelegate {
    /**
     * The listener is only stored, so no button click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnMyLocationButtonClickListener listener;

    public OnMyLocationButtonClickListenerStub(MapController.OnMyLocationButtonClickListener listener) {
        this.listener = listener;
    }
}
