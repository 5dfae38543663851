// Stand-in for the Google Maps SDK client (not served): an object handed across the map's interface. The
// map lives in this process, so the wrapper holds the object itself, and its binder is a local Binder.
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

    Object get();

    final class Stub extends Binder implements ObjectWrapper {
        private final Object object;

        Stub(Object object) {
            this.object = object;
        }

        @Override
        public Object get() {
            return object;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ObjectWrapper asInterface(IBinder binder) {
            // A binder that is not an ObjectWrapper gives null in this stub, unlike an
            // AIDL-generated asInterface, which wraps a binder from another process in a proxy.
            return binder instanceof ObjectWrapper ? (ObjectWrapper) binder : null;
        }
    }
}
