// Stand-in for the Google Maps SDK client (not served): GroundOverlay delegate interface.
package unnamed;

/** The map's side of a GroundOverlay. */
public interface IGroundOverlayDelegate {
}
