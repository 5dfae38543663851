// Stand-in for the Google Maps SDK client (not served): Projection delegate interface.
package unnamed;

/** The map's side of a Projection. */
public interface IProjectionDelegate {
}
