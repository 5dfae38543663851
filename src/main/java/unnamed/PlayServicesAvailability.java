/*
 * Singleton facade over PlayServicesUtil for checking whether Google Play services is installed
 * and current, and for turning an error code into a way to resolve it. Most methods delegate
 * directly; getErrorCode also maps a possibly-updating state to code 18. getErrorResolutionIntent
 * picks a details, wearable or store intent by error code, and getErrorPendingIntent wraps that
 * intent for later launch. The store intent carries an id that buildSessionId builds from the
 * library version, an optional tag and the calling app's package name and version.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

@Keep
@Keep2
public class PlayServicesAvailability
{

  @Keep
  public static final int GMS_VERSION_CODE = PlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;

  @Keep
  public static final String GMS_PACKAGE = "com.google.android.gms";

  @Keep
  public static final String VENDING_PACKAGE = "com.android.vending";

  @Keep
  static final String KEY_N = "n";

  @Keep
  static final String KEY_D = "d";
  private static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

  @Keep
  public static PlayServicesAvailability getInstance()
  {
    return INSTANCE;
  }

  @Keep
  PlayServicesAvailability()
  {
  }

  @Keep
  @ApiMarker
  public int isGooglePlayServicesAvailable(Context context)
  {
    // Checks against the version this library was built with, GMS_VERSION_CODE.
    return getErrorCode(context, GMS_VERSION_CODE);
  }

  @Keep
  public int getErrorCode(Context context, int minVersion)
  {
    int errorCode = PlayServicesUtil.isGooglePlayServicesAvailable(context, minVersion);
    // 18 is reported while the services may be updating
    if (PlayServicesUtil.isPlayServicesPossiblyUpdating(context, errorCode))
      errorCode = 18;
    return errorCode;
  }

  @Keep
  public static void verifyGooglePlayServices(Context context)
    throws ServiceNotAvailableException, ServiceErrorException
  {
    PlayServicesUtil.ensurePlayServicesAvailable(context);
  }

  @Keep
  public boolean isUserRecoverableError(int errorCode)
  {
    return PlayServicesUtil.isUserRecoverableError(errorCode);
  }

  @Deprecated
  @Keep
  @Keep2
  @Nullable2
  private Intent getErrorIntent(int errorCode)
  {
    return getErrorResolutionIntent(null, errorCode, null);
  }

  @Keep
  @Keep2
  @Nullable2
  public Intent getErrorResolutionIntent(Context context, int errorCode, @Nullable2 String tag)
  {
    // Codes 1 and 2 fall through to the wearable or store intent below, 3 opens the package
    // details screen, and every other code returns null.
    switch (errorCode)
    {
    default:
      return null;
    case 3:
      return ResolutionIntents.createDetailsIntent("com.google.android.gms");
    case 1:
    case 2:
    }
    // Without a context the wearable check is skipped, so a null context always gets the store
    // intent.
    if ((context != null) && (DeviceTraits.isWearable(context)))
      return ResolutionIntents.createWearableIntent();
    return ResolutionIntents.createStoreIntent("com.google.android.gms", buildSessionId(context, tag));
  }

  @Keep
  @Nullable2
  public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode)
  {
    return getErrorPendingIntent(context, errorCode, requestCode, null);
  }

  @Keep
  @Keep2
  @Nullable2
  public final PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode, @Nullable2 String tag)
  {
    Intent intent = getErrorResolutionIntent(context, errorCode, tag);
    // Codes with no resolution give null here instead of a PendingIntent.
    if (intent == null)
      return null;
    // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT (0x08000000), so a repeat call with the same
    // request code updates the existing pending intent's extras.
    return PendingIntent.getActivity(context, requestCode, intent, 134217728);
  }

  @Keep
  public static void cancelNotifications(Context context)
  {
    PlayServicesUtil.cancelAvailabilityErrorNotifications(context);
  }

  @Keep
  @Keep2
  public int getLocalVersion(Context context)
  {
    return PlayServicesUtil.getApkVersion(context);
  }

  @Keep
  @Keep2
  public static int getRemoteVersion(Context context)
  {
    return PlayServicesUtil.getClientVersion(context);
  }

  @Keep
  @Keep2
  public static boolean isPlayServicesPossiblyUpdating(Context context, int errorCode)
  {
    return PlayServicesUtil.isPlayServicesPossiblyUpdating(context, errorCode);
  }

  @Keep
  @Keep2
  private static boolean isAppEnabled(Context context, int value)
  {
    return PlayServicesUtil.isAppEnabled(context, value);
  }

  @Keep
  private static boolean isPackageInstalled(Context context, String packageName)
  {
    return PlayServicesUtil.isPackageInstalled(context, packageName);
  }

  @Keep
  public String getErrorString(int errorCode)
  {
    return PlayServicesUtil.getErrorString(errorCode);
  }

  // builds "gcore_<version>-<tag>-<package>-<package version>"
  @TestingHook
  private static String buildSessionId(@Nullable2 Context context, @Nullable2 String tag)
  {
    // Each part is left empty when its input is missing but the dashes stay, so with no context
    // and no tag the result is "gcore_" plus the version code followed by "---".
    StringBuilder builder = new StringBuilder();
    builder.append("gcore_").append(GMS_VERSION_CODE);
    builder.append("-");
    if (!TextUtils.isEmpty(tag))
      builder.append(tag);
    builder.append("-");
    if (context != null)
      builder.append(context.getPackageName());
    builder.append("-");
    if (context != null)
    {
      // A package that cannot be found leaves the last part empty rather than failing the whole
      // id.
      try
      {
        builder.append(PackageInfoProviderFactory.get(context).getPackageInfo(context.getPackageName(), 0).versionCode);
      }
      catch (PackageManager.NameNotFoundException ignored)
      {
      }
    }
    return builder.toString();
  }
}
