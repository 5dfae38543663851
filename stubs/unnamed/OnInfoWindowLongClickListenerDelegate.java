// Stand-in for the Google Maps SDK client (not served): OnInfoWindowLongClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnInfoWindowLongClickListener. */
public interface OnInfoWindowLongClickListenerDelegate {
}
