// Stand-in for the Google Maps SDK client (not served): info window adapter delegate.
package unnamed;

/** The map's side of MapController.InfoWindowAdapter. */
public interface InfoWindowAdapterDelegate {
}
