// Stand-in for the Google Maps SDK client (not served): OnCameraMoveStartedListener stub.
package unnamed;

/** Hands the map's OnCameraMoveStartedListener events to the app's listener. */
public final class OnCameraMoveStartedListenerStub implements OnCameraMoveStartedListenerDelegate {
    /**
     * The listener is only stored, so no move-start event reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnCameraMoveStartedListener listener;

    public OnCameraMoveStartedListenerStub(MapController.OnCameraMoveStartedListener listener) {
        this.listener = listener;
    }
}
