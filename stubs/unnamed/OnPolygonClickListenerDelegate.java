// Stand-in for the Google Maps SDK client (not served): OnPolygonClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnPolygonClickListener. */
public interface OnPolygonClickListenerDelegate {
}
