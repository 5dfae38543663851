/*
 * Binder interface that exposes a certificate as a wrapped object, plus an int type code.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface CertData extends IInterface {

    ObjectWrapper getCertificate() throws RemoteException;

    int getCertificateType() throws RemoteException;
}
