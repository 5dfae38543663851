// Stand-in for the Google Maps SDK client (not served): a camera move; the delegate wraps its target.
package unnamed;

public final class CameraUpdate {
    public final ObjectWrapper delegate;

    CameraUpdate(ObjectWrapper delegate) {
        this.delegate = delegate;
    }
}
