/*
 * Static helpers that query the Android device: SDK level, screen size class, system bar heights,
 * whether a phone radio exists, the Wi-Fi sleep setting and whether any network is connected. It
 * also schedules an exact wake-up alarm and returns a few fixed integer values. No state is kept;
 * each call reads the platform afresh through the Context or ContentResolver it is given.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    private DeviceUtils() {}

    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isSdkAtLeast(final int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * Masks screenLayout down to its size bits, so both large and extra-large screens count.
     */
    private static boolean isLargeScreen(final Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Looks up the platform's own dimen resource by name. getIdentifier returns 0 when the name is
     * unknown, and that case, like a null context, yields 0 pixels.
     */
    public static int getStatusBarHeight(final Context context) {
        if (context != null) {
            final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Same lookup as getStatusBarHeight, but for the navigation bar.
     */
    public static int getNavigationBarHeight(final Context context) {
        if (context != null) {
            final int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE, so the result is false on them and
     * also when the service is absent.
     */
    public static boolean isPhoneAvailable(final Context context) {
        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            return TelephonyManager.PHONE_TYPE_NONE != telephony.getPhoneType();
        }
        return false;
    }

    /**
     * Falls back to the platform default when the setting has never been written.
     */
    public static int getWifiSleepPolicy(final ContentResolver contentResolver) {
        return Settings.Global.getInt(contentResolver, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
    }

    /**
     * Uses the elapsed-realtime clock, so triggerAtMillis counts from boot rather than wall-clock
     * time, and the alarm wakes the device. A null manager or a failing call is logged and
     * otherwise ignored.
     */
    public static void setExactAlarm2(final AlarmManager alarmManager, final long triggerAtMillis, final PendingIntent operation) {
        if (alarmManager == null) {
            Logger.logError(DeviceUtils.class, "setExactAlarm() failed because AlarmManager is null");
            return;
        }
        try {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation);
        } catch (Exception e) {
            Logger.logErrorDetailed(DeviceUtils.class, e, "Can't set exact alarm");
        }
    }

    /** The stream call audio plays on: Bluetooth SCO (6) when Bluetooth is on, else the voice call stream (0). */
    public static int getAudioStream(final boolean bluetoothOn) {
        return bluetoothOn ? 6 : 0;
    }

    /**
     * True as soon as any reported network is in the CONNECTED state; a missing service gives
     * false.
     */
    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            for (final NetworkInfo networkInfo : allNetworkInfo) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("all")
    public static int getNoneFlags() {
        return (0);
    }

    @SuppressWarnings("all")
    public static int getFlagForBoolean(boolean useFlag) {
        return (useFlag ? 6 : 0);
    }


    public static int getTwoFlags() {
        return 2;
    }

    @SuppressWarnings("all")
    public static void noop() {
    }

}
