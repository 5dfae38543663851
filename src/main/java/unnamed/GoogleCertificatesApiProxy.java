/*
 * Client side of the certificates interface; it forwards the single check to the remote binder.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class GoogleCertificatesApiProxy extends BinderProxy implements GoogleCertificatesApi {
    GoogleCertificatesApiProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public final boolean verifyCertificate(CallingPackageInfo callingPackageInfo, ObjectWrapper objectWrapper) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        ParcelHelper.write(obtainParcel, callingPackageInfo);
        ParcelHelper.write(obtainParcel, objectWrapper);
        // Sends under code 5 with the package info first and the wrapper second, then reads one
        // boolean from the reply before recycling it.
        Parcel transact = transact(5, obtainParcel);
        boolean readBoolean = ParcelHelper.readBoolean(transact);
        transact.recycle();
        return readBoolean;
    }
}
