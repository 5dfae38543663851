// Stand-in for the Google Maps SDK client (not served): marker info window listener stub.
package unnamed;

/** Hands the map's marker info window events to the app's listener. */
public final class OnMarkerInfoWindowListenerStub implements OnMarkerInfoWindowListenerDelegate {
    final MapController.OnMarkerInfoWindowListener listener;

    public OnMarkerInfoWindowListenerStub(MapController.OnMarkerInfoWindowListener listener) {
        this.listener = listener;
    }
}
