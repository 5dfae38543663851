// Stand-in for the Google Maps SDK client (not served): Circle delegate interface.
package unnamed;

/** The map's side of a Circle. */
public interface ICircleDelegate {
}
