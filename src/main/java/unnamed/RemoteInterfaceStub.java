/*
 * Base Binder that registers itself as the local implementation of the descriptor given to its
 * constructor, then routes incoming transactions. Codes above the user range go to Binder's own
 * handling. All other codes must carry the matching interface token and are then passed to
 * handleTransaction, which subclasses override.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteInterfaceStub extends Binder implements IInterface {

    private static ContextHolder stubHelper;

    protected RemoteInterfaceStub(final String str) {
        this.attachInterface(this, str);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean transactResult;
        // codes above IBinder.LAST_CALL_TRANSACTION go to the base Binder
        if (code > 16777215) {
            transactResult = super.onTransact(code, data, reply, flags);
        } else {
            // Throws SecurityException when the parcel's interface token does not match this
            // descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
            transactResult = false;
        }

        return transactResult || handleTransaction(code, data, reply);
    }

    protected boolean handleTransaction(int transactCode, Parcel data, Parcel reply) throws RemoteException {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
