/*
 * Decides once per process whether the phenotype content provider may be used. Either the calling
 * app must itself be the gms package, or the phenotype authority must resolve to a provider in
 * that package; in both cases that package must also be installed as a system or updated system
 * app. The answer is cached in a volatile OptionalValue under double-checked locking, and any
 * other authority returns false before the cache is consulted.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

public final class PhenotypeSupport {
  private static volatile OptionalValue<Boolean> cachedResult = OptionalValue.absent();
  private static final Object lock = new Object();

  /**
   * Returns true if com.google.android.gms is installed as a system app or an updated system app.
   */
  private static boolean isGmsInstalled(Context context) {
    PackageManager packageManager = context.getPackageManager();
    ApplicationInfo applicationInfo;
    try {
      applicationInfo = packageManager.getApplicationInfo("com.google.android.gms", 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    // Bit 0 is ApplicationInfo.FLAG_SYSTEM and bit 7 (value 128) is FLAG_UPDATED_SYSTEM_APP;
    // either bit is enough.
    return (applicationInfo.flags & (1 | (1 << 7))) != 0;
  }

  /**
   * Returns true if Phenotype API is available and enabled.
   */
  public static boolean isPhenotypeEnabled(Context context, Uri uri) {
    String authority = uri.getAuthority();
    if (!"com.google.android.gms.phenotype".equals(authority)) {
      String.valueOf(authority)
              .concat(" is an unsupported authority. Only com.google.android.gms.phenotype authority is supported.");
      return false;
    }

    // The Context of the first call that gets here fixes the cached value, and later calls reuse
    // it whatever context they pass.
    if (!cachedResult.isPresent()) {
      synchronized (lock) {
        if (!cachedResult.isPresent()) {
          boolean inGmsCore = "com.google.android.gms".equals(context.getPackageName());
          if (!inGmsCore) {
            // Otherwise the phenotype provider must belong to com.google.android.gms
            ProviderInfo providerInfo =
                context
                    .getPackageManager()
                    .resolveContentProvider("com.google.android.gms.phenotype", 0);
            inGmsCore =
                providerInfo != null && "com.google.android.gms".equals(providerInfo.packageName);
          }

          cachedResult = OptionalValue.of(inGmsCore && isGmsInstalled(context));
        }
      }
    }
    return cachedResult.get();
  }
}
