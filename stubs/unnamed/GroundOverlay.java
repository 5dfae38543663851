// Stand-in for the Google Maps SDK client (not served): GroundOverlay.
package unnamed;

/** A GroundOverlay of the map, around its delegate. */
public final class GroundOverlay {
    final IGroundOverlayDelegate delegate;

    public GroundOverlay(IGroundOverlayDelegate delegate) {
        this.delegate = delegate;
    }
}
