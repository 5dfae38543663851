// Stand-in for the Google Maps SDK client (not served): OnMyLocationChangeListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMyLocationChangeListener. */
public interface OnMyLocationChangeListenerDelegate {
}
