// Stand-in for the Google Maps SDK client (not served): OnInfoWindowLongClickListener stub.
package unnamed;

/** Hands the map's OnInfoWindowLongClickListener events to the app's listener. */
public final class OnInfoWindowLongClickListenerStub implements OnInfoWindowLongClickListenerDelegate {
    /**
     * The listener is only stored, so no long click reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnInfoWindowLongClickListener listener;

    public OnInfoWindowLongClickListenerStub(MapController.OnInfoWindowLongClickListener listener) {
        this.listener = listener;
    }
}
