/*
 * Client side of the cert data interface: each method sends a transaction over the remote binder
 * and reads its answer from the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CertDataProxy extends BinderProxy implements CertData {
    CertDataProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final ObjectWrapper getCertificate() throws RemoteException {
        // Code 1 must match case 1 in CertDataStub.onTransact; the reply's binder is turned back
        // into an ObjectWrapper before the parcel is recycled.
        Parcel transact = transact(1, obtainParcel());
        ObjectWrapper asInterface = ObjectWrapper.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return asInterface;
    }

    @Override
    public final int getCertificateType() throws RemoteException {
        Parcel transact = transact(2, obtainParcel());
        int readInt = transact.readInt();
        transact.recycle();
        return readInt;
    }
}
