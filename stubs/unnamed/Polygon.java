// Stand-in for the Google Maps SDK client (not served): Polygon.
package unnamed;

/** A Polygon of the map, around its delegate. */
public final class Polygon {
    final IPolygonDelegate delegate;

    public Polygon(IPolygonDelegate delegate) {
        this.delegate = delegate;
    }
}
