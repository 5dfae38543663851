// Stand-in for the Google Maps SDK client (not served): OnInfoWindowCloseListener delegate interface.
package unnamed;

/** The map's side of MapController.OnInfoWindowCloseListener. */
public interface OnInfoWindowCloseListenerDelegate {
}
