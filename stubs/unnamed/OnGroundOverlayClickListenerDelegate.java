// Stand-in for the Google Maps SDK client (not served): OnGroundOverlayClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnGroundOverlayClickListener. */
public interface OnGroundOverlayClickListenerDelegate {
}
