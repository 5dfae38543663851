// Stand-in for the Google Maps SDK client (not served): OnCameraChangeListener delegate interface.
package unnamed;

/** The map's side of MapController.OnCameraChangeListener. */
public interface OnCameraChangeListenerDelegate {
}
