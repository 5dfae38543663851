// Stand-in for the Google Maps SDK client (not served): Projection.
package unnamed;

/** A Projection of the map, around its delegate. */
public final class Projection {
    final IProjectionDelegate delegate;

    public Projection(IProjectionDelegate delegate) {
        this.delegate = delegate;
    }
}
