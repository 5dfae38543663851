// Stand-in for the Google Maps SDK client (not served): UiSettings delegate interface.
package unnamed;

/** The map's side of a UiSettings. */
public interface IUiSettingsDelegate {
}
