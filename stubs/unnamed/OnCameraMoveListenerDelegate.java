// Stand-in for the Google Maps SDK client (not served): OnCameraMoveListener delegate interface.
package unnamed;

/** The map's side of MapController.OnCameraMoveListener. */
public interface OnCameraMoveListenerDelegate {
}
