// Stand-in for the Google Maps SDK client (not served): location source stub.
package unnamed;

/** Hands the map's location source calls to the app's MyLocationSource. */
public final class LocationSourceStub implements LocationSourceDelegate {
    /**
     * The source is only stored, so the map's activate and deactivate calls never reach it in this
     * stub, unlike the Maps SDK, whose wrapper forwards them.
     */
    final MyLocationSource source;

    public LocationSourceStub(MyLocationSource source) {
        this.source = source;
    }
}
