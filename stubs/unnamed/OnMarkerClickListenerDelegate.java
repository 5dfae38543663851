// Stand-in for the Google Maps SDK client (not served): OnMarkerClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMarkerClickListener. */
public interface OnMarkerClickListenerDelegate {
}
