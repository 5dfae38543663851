// Stand-in for the Google Maps SDK client (not served): IndoorManager delegate interface.
package unnamed;

/** The map's side of a IndoorManager. */
public interface IIndoorManagerDelegate {
}
