// Stand-in for the Google Maps SDK client (not served): OnCameraChangeListener stub.
package unnamed;

/** Hands the map's OnCameraChangeListener events to the app's listener. */
public final class OnCameraChangeListenerStub implements OnCameraChangeListenerDelegate {
    /**
     * The listener is only stored, so no camera change reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnCameraChangeListener listener;

    public OnCameraChangeListenerStub(MapController.OnCameraChangeListener listener) {
        this.listener = listener;
    }
}
