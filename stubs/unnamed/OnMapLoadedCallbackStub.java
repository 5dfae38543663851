// Stand-in for the Google Maps SDK client (not served): OnMapLoadedCallback stub.
package unnamed;

/** Hands the map's OnMapLoadedCallback events to the app's listener. */
public final class OnMapLoadedCallbackStub implements OnMapLoadedCallbackDelegate {
    /**
     * The callback is only stored, so it is never called in this stub, unlike the Maps SDK, which
     * calls it once the map has loaded.
     */
    final MapController.OnMapLoadedCallback listener;

    public OnMapLoadedCallbackStub(MapController.OnMapLoadedCallback listener) {
        this.listener = listener;
    }
}
