// Stand-in for the Google Maps SDK client (not served): a marker icon.
package unnamed;

public final class BitmapDescriptor {
    public final ObjectWrapper wrapper;

    public BitmapDescriptor(ObjectWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
