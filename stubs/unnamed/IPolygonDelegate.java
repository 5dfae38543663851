// Stand-in for the Google Maps SDK client (not served): Polygon delegate interface.
package unnamed;

/** The map's side of a Polygon. */
public interface IPolygonDelegate {
}
