// Stand-in for the Google Maps SDK client (not served): OnMyLocationButtonClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMyLocationButtonClickListener. */
public interface OnMyLocationButtonClickListenerDelegate {
}
