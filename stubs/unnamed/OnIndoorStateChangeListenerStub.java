// Stand-in for the Google Maps SDK client (not served): OnIndoorStateChangeListener stub.
package unnamed;

/** Hands the map's OnIndoorStateChangeListener events to the app's listener. */
public final class OnIndoorStateChangeListenerStub implements OnIndoorStateChangeListenerDelegate {
    /**
     * The listener is only stored, so no indoor change reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnIndoorStateChangeListener listener;

    public OnIndoorStateChangeListenerStub(MapController.OnIndoorStateChangeListener listener) {
        this.listener = listener;
    }
}
