// Stand-in for the Google Maps SDK client (not served): OnMapLoadedCallback delegate interface.
package unnamed;

/** The map's side of MapController.OnMapLoadedCallback. */
public interface OnMapLoadedCallbackDelegate {
}
