/*
 * Server side of the cert data interface. Subclasses supply the two getters, and onTransact maps
 * each incoming code to one of them. The reply is written in the order the proxy reads it.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CertDataStub extends BinderStub implements CertData {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    /**
     * Returns null for a null binder. An object living in this process is returned directly; any
     * other binder is wrapped in a new CertDataProxy.
     */
    public static CertData asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
        return queryLocalInterface instanceof CertData ? (CertData) queryLocalInterface : new CertDataProxy(binder);
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        switch (i) {
            case 1:
                ObjectWrapper certificate = getCertificate();
                // The no-exception marker goes in before the result for both codes, so every reply
                // reads as marker, then value.
                parcel2.writeNoException();
                ParcelHelper.write(parcel2, certificate);
                return true;
            case 2:
                int certificateType = getCertificateType();
                parcel2.writeNoException();
                parcel2.writeInt(certificateType);
                return true;
            default:
                // Any other code returns false, reporting that the transaction was not handled
                // here.
                return false;
        }
    }
}
