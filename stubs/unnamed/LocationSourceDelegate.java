// Stand-in for the Google Maps SDK client (not served): location source delegate.
package unnamed;

/** The map's side of a MyLocationSource. */
public interface LocationSourceDelegate {
}
