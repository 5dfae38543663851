// Stand-in for the Google Maps SDK client (not served): OnMarkerDragListener stub.
package unnamed;

/** Hands the map's OnMarkerDragListener events to the app's listener. */
public final class OnMarkerDragListenerStub implements OnMarkerDragListenerDelegate {
    /**
     * The listener is only stored, so no drag event reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnMarkerDragListener listener;

    public OnMarkerDragListenerStub(MapController.OnMarkerDragListener listener) {
        this.listener = listener;
    }
}
