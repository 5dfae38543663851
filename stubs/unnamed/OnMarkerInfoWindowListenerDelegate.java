// Stand-in for the Google Maps SDK client (not served): marker info window listener delegate.
package unnamed;

/** The map's side of MapController.OnMarkerInfoWindowListener. */
public interface OnMarkerInfoWindowListenerDelegate {
}
