// Stand-in for the Google Maps SDK client (not served): OnCameraMoveListener stub.
package unnamed;

/** Hands the map's OnCameraMoveListener events to the app's listener. */
public final class OnCameraMoveListenerStub implements OnCameraMoveListenerDelegate {
    /**
     * The listener is only stored, so no move event reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnCameraMoveListener listener;

    public OnCameraMoveListenerStub(MapController.OnCameraMoveListener listener) {
        this.listener = listener;
    }
}
