// Stand-in for the Google Maps SDK client (not served): PolylineOptions.
package unnamed;

/** Options of a map overlay (the app sets none). */
public final class PolylineOptions {
}
