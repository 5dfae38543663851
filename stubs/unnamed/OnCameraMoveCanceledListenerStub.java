// Stand-in for the Google Maps SDK client (not served): OnCameraMoveCanceledListener stub.
package unnamed;

/** Hands the map's OnCameraMoveCanceledListener events to the app's listener. */
public final class OnCameraMoveCanceledListenerStub implements OnCameraMoveCanceledListenerDelegate {
    /**
     * The listener is only stored, so no cancel event reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnCameraMoveCanceledListener listener;

    public OnCameraMoveCanceledListenerStub(MapController.OnCameraMoveCanceledListener listener) {
        this.listener = listener;
    }
}
