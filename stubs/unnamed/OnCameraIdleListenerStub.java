// Stand-in for the Google Maps SDK client (not served): OnCameraIdleListener stub.
package unnamed;

/** Hands the map's OnCameraIdleListener events to the app's listener. */
public final class OnCameraIdleListenerStub implements OnCameraIdleListenerDelegate {
    /**
     * The listener is only stored, so no idle event reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnCameraIdleListener listener;

    public OnCameraIdleListenerStub(MapController.OnCameraIdleListener listener) {
        this.listener = listener;
    }
}
