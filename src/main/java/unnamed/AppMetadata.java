/*
 * Reads two values from this app's manifest metadata once and caches them in static fields for the
 * rest of the process. Both public getters call loadMetadata first, which fetches this package's
 * info with its metadata bundle. It stores the string under the app id key and the int under the
 * gms version key. The lock and the initialized flag make that lookup run at most once, even
 * across threads.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import javax.annotation.concurrent.GuardedBy;

public final class AppMetadata {

    public static String getAppId(Context context) {
        AppMetadata.loadMetadata(context);
        return appId;
    }

    public static int getGmsVersion(Context context) {
        AppMetadata.loadMetadata(context);
        return gmsVersion;
    }
    private static String appId;
    private static int gmsVersion;
    @GuardedBy(value="sLock")
    private static boolean initialized = false;
    private static Object lock = new Object();

    private static void loadMetadata(Context context) {
        Object monitor = lock;
        synchronized (monitor) {
            if (initialized) {
                return;
            }
            // The flag is set before the lookup, so a package that is not found or has no metadata
            // bundle leaves the fields at null and 0, and the lookup is not tried again.
            initialized = true;
            String packageName = context.getPackageName();
            PackageInfoProvider packageInfoProvider = PackageInfoProviderFactory.getProvider(context);
            try {
                // 128 is PackageManager.GET_META_DATA; without it the platform leaves metaData
                // null.
                Bundle bundle = packageInfoProvider.getPackageInfo(packageName, 128).metaData;
                if (bundle == null) {
                    return;
                }
                appId = bundle.getString("com.google.app.id");
                gmsVersion = bundle.getInt("com.google.android.gms.version");
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // empty catch block
            }
            return;
        }
    }

}
