// Stand-in for the Google Maps SDK client (not served): UiSettings.
package unnamed;

/** A UiSettings of the map, around its delegate. */
public final class UiSettings {
    final IUiSettingsDelegate delegate;

    public UiSettings(IUiSettingsDelegate delegate) {
        this.delegate = delegate;
    }
}
