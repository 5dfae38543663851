// Stand-in for the Google Maps SDK client (not served): OnMapLongClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMapLongClickListener. */
public interface OnMapLongClickListenerDelegate {
}
