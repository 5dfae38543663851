// Stand-in for the Google Maps SDK client (not served): OnInfoWindowClickListener stub.
package unnamed;

/** Hands the map's OnInfoWindowClickListener events to the app's listener. */
public final class OnInfoWindowClickListenerStub implements OnInfoWindowClickListenerDelegate {
    /**
     * The listener is only stored, so no info window click reaches it in this stub, unlike the
     * Maps SDK, whose wrapper calls it.
     */
    final MapController.OnInfoWindowClickListener listener;

    public OnInfoWindowClickListenerStub(MapController.OnInfoWindowClickListener listener) {
        this.listener = listener;
    }
}
