// Stand-in for the Google Maps SDK client (not served): Polyline delegate interface.
package unnamed;

/** The map's side of a Polyline. */
public interface IPolylineDelegate {
}
