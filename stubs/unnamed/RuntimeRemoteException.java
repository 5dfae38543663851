// Stand-in for the Google Maps SDK client (not served): a RemoteException of the map, unchecked.
package unnamed;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException cause) {
        super(cause);
    }
}
