// Stand-in for the Google Maps SDK client (not served): OnMapClickListener stub.
package unnamed;

/** Hands the map's OnMapClickListener events to the app's listener. */
public final class OnMapClickListenerStub implements OnMapClickListenerDelegate {
    /**
     * The listener is only stored, so no map click reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnMapClickListener listener;

    public OnMapClickListenerStub(MapController.OnMapClickListener listener) {
        this.listener = listener;
    }
}
