// Stand-in for the Google Maps SDK client (not served): OnCameraIdleListener delegate interface.
package unnamed;

/** The map's side of MapController.OnCameraIdleListener. */
public interface OnCameraIdleListenerDelegate {
}
