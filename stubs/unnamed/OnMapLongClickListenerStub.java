// Stand-in for the Google Maps SDK client (not served): OnMapLongClickListener stub.
package unnamed;

/** Hands the map's OnMapLongClickListener events to the app's listener. */
public final class OnMapLongClickListenerStub implements OnMapLongClickListenerDelegate {
    /**
     * The listener is only stored, so no long click reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnMapLongClickListener listener;

    public OnMapLongClickListenerStub(MapController.OnMapLongClickListener listener) {
        this.listener = listener;
    }
}
