/*
 * Binder interface with a single call that checks a calling package's info against a wrapped
 * object and returns a boolean.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface GoogleCertificatesApi extends IInterface {

    boolean verifyCertificate(CallingPackageInfo callingPackageInfo, ObjectWrapper objectWrapper) throws RemoteException;
}
