// Stand-in for the Google Maps SDK client (not served): OnInfoWindowCloseListener stub.
package unnamed;

/** Hands the map's OnInfoWindowCloseListener events to the app's listener. */
public final class OnInfoWindowCloseListenerStub implements OnInfoWindowCloseListenerDelegate {
    /**
     * The listener is only stored, so no close event reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnInfoWindowCloseListener listener;

    public OnInfoWindowCloseListenerStub(MapController.OnInfoWindowCloseListener listener) {
        this.listener = listener;
    }
}
