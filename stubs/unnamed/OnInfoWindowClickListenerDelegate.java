// Stand-in for the Google Maps SDK client (not served): OnInfoWindowClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnInfoWindowClickListener. */
public interface OnInfoWindowClickListenerDelegate {
}
