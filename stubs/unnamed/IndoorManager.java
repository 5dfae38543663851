// Stand-in for the Google Maps SDK client (not served): IndoorManager.
package unnamed;

/** A IndoorManager of the map, around its delegate. */
public final class IndoorManager {
    final IIndoorManagerDelegate delegate;

    public IndoorManager(IIndoorManagerDelegate delegate) {
        this.delegate = delegate;
    }
}
