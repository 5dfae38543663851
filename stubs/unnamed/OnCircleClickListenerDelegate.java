// Stand-in for the Google Maps SDK client (not served): OnCircleClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnCircleClickListener. */
public interface OnCircleClickListenerDelegate {
}
