// Stand-in for the Google Maps SDK client (not served): OnCameraMoveCanceledListener delegate interface.
package unnamed;

/** The map's side of MapController.OnCameraMoveCanceledListener. */
public interface OnCameraMoveCanceledListenerDelegate {
}
