// Stand-in for the Google Maps SDK client (not served): wraps and unwraps the objects handed to the map.
package unnamed;

public final class ObjectWrapperUtil {
    private ObjectWrapperUtil() {
    }

    public static ObjectWrapper wrap(Object object) {
        return new ObjectWrapper.Stub(object);
    }

    public static Object unwrap(ObjectWrapper wrapper) {
        return wrapper == null ? null : wrapper.get();
    }
}
