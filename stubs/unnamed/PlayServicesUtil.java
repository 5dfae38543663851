// Stand-in for Google Play services' availability check (GooglePlayServicesUtil): the services
// app cannot be had on this host, so the check reports the status set here (SUCCESS by default).
package unnamed;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class PlayServicesUtil {
    /** Status every check reports; a run may set another ConnectionResult code. */
    public static volatile int status = ConnectionResult.SUCCESS;

    private PlayServicesUtil() {
    }

    /**
     * The context is ignored and the set status is returned, unlike GooglePlayServicesUtil, which
     * checks the services package installed on the device.
     */
    public static int getConnectionStatus(Context context) {
        return status;
    }

    /** The codes a user can fix from the services' own dialog. */
    public static boolean isUserRecoverable(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
