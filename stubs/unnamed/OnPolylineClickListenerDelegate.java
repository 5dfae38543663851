// Stand-in for the Google Maps SDK client (not served): OnPolylineClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnPolylineClickListener. */
public interface OnPolylineClickListenerDelegate {
}
