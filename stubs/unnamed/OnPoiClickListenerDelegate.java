// Stand-in for the Google Maps SDK client (not served): OnPoiClickListener delegate interface.
package unnamed;

/** The map's side of MapController.OnPoiClickListener. */
public interface OnPoiClickListenerDelegate {
}
