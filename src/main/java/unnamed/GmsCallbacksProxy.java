/*
 * Client side of the callbacks interface. Each of the three methods writes its arguments into a
 * fresh parcel and sends it as a one-way transaction, using codes 1, 2 and 3. No reply parcel is
 * read.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class GmsCallbacksProxy extends BinderProxy implements GmsCallbacks {
    GmsCallbacksProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    public final void onServiceResult(int i, IBinder iBinder, Bundle bundle) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        // Arguments go in as int, then binder, then bundle; the receiving side must read them in
        // this same order.
        obtainParcel.writeInt(i);
        obtainParcel.writeStrongBinder(iBinder);
        ParcelHelper.write(obtainParcel, bundle);
        transactOneway(1, obtainParcel);
    }

    @Override

    public final void onStatus(int i, Bundle bundle) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        obtainParcel.writeInt(i);
        // Same layout as onServiceResult without the binder, sent under code 2.
        ParcelHelper.write(obtainParcel, bundle);
        transactOneway(2, obtainParcel);
    }

    @Override

    public final void onConnectionInfo(int i, IBinder iBinder, ConnectionParams connectionParams) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        obtainParcel.writeInt(i);
        obtainParcel.writeStrongBinder(iBinder);
        // The connection params take the bundle's place after the binder, under code 3.
        ParcelHelper.write(obtainParcel, connectionParams);
        transactOneway(3, obtainParcel);
    }
}
