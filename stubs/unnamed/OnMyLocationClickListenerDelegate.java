// Stand-in for the Google Maps SDK client (not served): OnMyLocationClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMyLocationClickListener. */
public interface OnMyLocationClickListenerDelegate {
}
