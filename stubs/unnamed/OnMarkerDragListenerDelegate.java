// Stand-in for the Google Maps SDK client (not served): OnMarkerDragListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMarkerDragListener. */
public interface OnMarkerDragListenerDelegate {
}
