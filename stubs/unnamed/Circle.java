// Stand-in for the Google Maps SDK client (not served): Circle.
package unnamed;

/** A Circle of the map, around its delegate. */
public final class Circle {
    final ICircleDelegate delegate;

    public Circle(ICircleDelegate delegate) {
        this.delegate = delegate;
    }
}
