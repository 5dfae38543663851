// Stand-in for the Google Maps SDK client (not served): Polyline.
package unnamed;

/** A Polyline of the map, around its delegate. */
public final class Polyline {
    final IPolylineDelegate delegate;

    public Polyline(IPolylineDelegate delegate) {
        this.delegate = delegate;
    }
}
