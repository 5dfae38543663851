// Stand-in for the Google Maps SDK client (not served): OnMapClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnMapClickListener. */
public interface OnMapClickListenerDelegate {
}
