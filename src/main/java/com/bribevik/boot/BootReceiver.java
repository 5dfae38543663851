package com.bribevik.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bribevik.gcm.GcmKeepAliveBroadcastReceiver;

import unnamed.AppConfig;
import unnamed.AsyncTaskExecutor;
import unnamed.Logger;
import unnamed.PlayServicesUtil;
import unnamed.RegisterPushTokenTask;

/**
 * Broadcast receiver that schedules the keep-alive and, when Google Play
 * services are available and push is enabled, registers the push token.
 */
public class BootReceiver extends BroadcastReceiver {
	private Context appContext;
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is kept so the preferences and the Play services check do not
		// depend on the short-lived receiver context.
		appContext = context.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // The keep-alive is scheduled on every broadcast, before and regardless of the Play
        // services and push checks.
        GcmKeepAliveBroadcastReceiver.scheduleKeepAlive(context);

        /**
         * Check the device to make sure it has the Google Play Services APK.
         */
        boolean canGcm = checkPlayServices();

        // Token registration needs both a usable Play services install and push enabled in the app
        // configuration.
        if (canGcm && AppConfig.getInstance().isEnableGcm()) {
			// Registration runs on a thread pool because a receiver must return quickly; no
			// handler is passed, so no result is posted back.
			AsyncTaskExecutor.executeOnThreadPool(new RegisterPushTokenTask((Handler) null));
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK and
	 * store the error code if it doesn't.
	 */
	private boolean checkPlayServices() {
		// A status of 0 means Play services are usable; any other value is an error code.
		int errorCode = PlayServicesUtil.getConnectionStatus(appContext);
		// 0 means Google Play services are available
		if (errorCode != 0) {
			// Only errors the user can resolve are stored, so a later screen can read and act on
			// them; unsupported devices are only logged.
			if (PlayServicesUtil.isUserRecoverable(errorCode)) {
				prefs.edit()
						.putInt("prefs_google_play_service_error",
								errorCode).apply();
			} else {
				Logger.logInfo(this, "This device is not supported.");
			}
			return false;
		}
		// The stored error is reset to 0 on success so an earlier error is not reported again.
		prefs.edit()
            .putInt("prefs_google_play_service_error",
            0).apply();
		return true;
	}
}
