// Stand-in for the Google Maps SDK client (not served): OnIndoorStateChangeListener delegate interface.
package unnamed;

/** The map's side of MapController.OnIndoorStateChangeListener. */
public interface OnIndoorStateChangeListenerDelegate {
}
