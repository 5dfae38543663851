// Stand-in for the Google Maps SDK client (not served): OnGroundOverlayClickListener stub.
package unnamed;

/** Hands the map's OnGroundOverlayClickListener events to the app's listener. */
public final class OnGroundOverlayClickListenerStub implements OnGroundOverlayClickListenerDelegate {
    /**
     * The listener is only stored, so no overlay click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnGroundOverlayClickListener listener;

    public OnGroundOverlayClickListenerStub(MapController.OnGroundOverlayClickListener listener) {
        this.listener = listener;
    }
}
