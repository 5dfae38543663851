// Stand-in for the Google Maps SDK client (not served): OnCameraMoveStartedListener delegate interface.
package unnamed;

/** The map's side of MapController.OnCameraMoveStartedListener. */
public interface OnCameraMoveStartedListenerDelegate {
}
