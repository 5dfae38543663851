/*
 * Launch activity that routes the user onward once any app update has finished. With an account it
 * opens the permission wizard or MainPager and then registers or unregisters the push token;
 * without one it opens web provisioning. startFlow is reached only through onUpdateResult with a
 * true result, or through resumeAfterUpdate, which both a 3-second delayed task and UpdateAppEvent
 * call while AccountManager2.isLoading() holds. A provisioning URI from onCreate or onNewIntent
 * resets the config and clears the contact tables, and is later passed on to provisioning.
 */
package com.bribevik.sip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.bribevik.gcm.GcmKeepAliveBroadcastReceiver;
import com.bribevik.sip.event.UpdateAppEvent;
import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.ConfigurationWizardActivity;
import com.bribevik.sip.gui.wizard.WebProvisioningActivity;
import com.bribevik.utils.events.ServiceEvent;

import net.vtr.softphone.R;

import unnamed.ActivityHelper;
import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.AppEvent;
import unnamed.AppReset;
import unnamed.AppSettings;
import unnamed.AsyncTaskExecutor;
import unnamed.BaseActivity2;
import unnamed.CallRegistry;
import unnamed.ContactDatabaseHelper;
import unnamed.DeviceUtils;
import unnamed.Dialog2;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.MessageDialog;
import unnamed.NotificationAction;
import unnamed.EventBroadcaster;
import unnamed.PlayServicesUtil;
import unnamed.RegisterPushTokenTask;
import unnamed.RequestCode;
import unnamed.UnregisterPushTokenTask;
import unnamed.WizardPages;

public class StartActivity extends BaseActivity2
{
	/**
	 * Data URI of the latest launch or new intent, or null; it is forwarded to
	 * WebProvisioningActivity when no account exists.
	 */
	private Uri dataUri;

	private SharedPreferences prefs;
	/**
	 * Set only by the delayed task in startFlow, so an UpdateAppEvent that arrives within the
	 * first 3 seconds does nothing and the delayed run resumes instead.
	 */
	private boolean waitingForUpdate = false;
	private Dialog2 progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		AccountManager2.getInstance().registerActivity(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppSettings.getInstance().setBoolean("has_been_quit", false);

		if(getIntent() != null && getIntent().getExtras() != null)
		{
			// A missing extra_notification_type falls back to the EXCEPTION ordinal, which is
			// still passed to setMode.
			int notificationType = getIntent().getExtras().getInt("extra_notification_type", NotificationAction.EXCEPTION.ordinal());

			AccountManager2.setMode(NotificationAction.fromOrdinal(notificationType));

			if (notificationType == NotificationAction.INCOMING_CALL.ordinal())
			{
				incomingCall = true;
			}
		}

		dataUri = null;
		if(getIntent() != null && getIntent().getData() != null)
		{
			dataUri = getIntent().getData();
			Logger.logInfo(this, "onCreate URI: %s", dataUri);

			// A link matching the provisioning pattern wipes the app config and the contact
			// tables, while the URI itself stays in dataUri for the provisioning screen.
			if(isProvisioningUri())
			{
				resetConfig();
			}
		}



		// Start GCM Keep Alive
		GcmKeepAliveBroadcastReceiver.scheduleKeepAlive(this);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Only dataUri is replaced here; getIntent() still returns the launch intent, so
		// createMainPagerIntent copies the launch extras.
		if(intent != null && intent.getData() != null)
		{
			dataUri = intent.getData();
			Logger.logInfo(this, "onNewIntent URI: %s", dataUri);

			if(isProvisioningUri())
			{
				resetConfig();
			}
		}
	}

	private void startFlow()
	{
		// While loading, the flow is deferred: after 3000 ms the task sets waitingForUpdate and
		// retries, and if loading is still on then, the next UpdateAppEvent resumes it.
		if(AccountManager2.isLoading())
		{
			Logger.logInfo(this, "App is updating, waiting for update to finish!");
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					waitingForUpdate = true;
					resumeAfterUpdate();
				}
			}, 3000);

			showUpdatingDialog();
		}
		else if(AppConfig.getInstance().isAccountCreated())
		{
			// no need to check the permissions for the build under android 6
			if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.M) &&
					!AppConfig.getInstance().getBooleanById(R.bool.config_wizard_completed) &&
					AppConfig.getInstance().getBooleanById(R.bool.show_config_wizard) &&
					!ActivityHelper.hasPermissions(this, WizardPages.getWizardPermissions(this))) {
				// The wizard opens on Android 6 or later only when it is enabled, not yet
				// completed and the wizard permissions are not granted; it is not started for a
				// result.
				startActivity(new Intent(this, ConfigurationWizardActivity.class));
			} else {
				Intent i = createMainPagerIntent();
				// The MainPager result comes back to onActivityResult, where REGISTER_CANCEL or
				// FINISH_APP finishes this activity.
				startActivityForResult(i, RequestCode.FINISH_FROM_MAINPAGER.ordinal());
			}
			// The push token is handled after the next screen has been started, whichever screen
			// that is.
			if(checkPlayServicesQuiet())
			{
				if (AppConfig.getInstance().isEnableGcm()) {
					// With GCM enabled the token is registered; otherwise it is unregistered only
					// if one was submitted before.
					AsyncTaskExecutor.executeOnThreadPool(new RegisterPushTokenTask((Handler)null));
				} else if (AppConfig.getInstance().isGcmPushTokenSubmitted()) {
					AsyncTaskExecutor.executeOnThreadPool(new UnregisterPushTokenTask());
				}
			}
			else
			{
				Logger.logError(this, "MISSING PLAY SERVICES");
			}
		}
		else
		{
			if(!AppConfig.getInstance().isAccountCreated() && AppReset.isDebugBuild())
			{
				// intentionally left empty
			}
			// Without an account the web provisioning screen opens, carrying the received URI if
			// there is one.
			Intent intent = new Intent(this, WebProvisioningActivity.class);
			if(dataUri != null)
			{
				intent.setData(dataUri);
			}
			startActivityForResult(intent, RequestCode.START_MAINPAGER.ordinal());
		}
	}

	/**
	 * Check for Google Play Services and register or unregister the push token
	 */
	private void checkPlayServices() {
		boolean googlePlayServicesSuccessful = false;
		int googlePlayServiceError = PlayServicesUtil.getConnectionStatus(this);
		if (googlePlayServiceError != ConnectionResult.SUCCESS) {
			if (PlayServicesUtil.isUserRecoverable(googlePlayServiceError)) {
				prefs.edit().putInt("prefs_google_play_service_error", googlePlayServiceError).apply();
			} else {
				Logger.logInfo(this, "This device is not supported.");
				finish();
			}
		} else {
			prefs.edit().putInt("prefs_google_play_service_error", 0).apply();
			googlePlayServicesSuccessful = true;
		}
		if (googlePlayServicesSuccessful) {
			if (AppConfig.getInstance().isEnableGcm()) {
				AsyncTaskExecutor.executeOnThreadPool(new RegisterPushTokenTask((Handler)null));
			} else if (AppConfig.getInstance().isGcmPushTokenSubmitted()) {
				AsyncTaskExecutor.executeOnThreadPool(new UnregisterPushTokenTask());
			}
		} else {
			Logger.logError(this, "MISSING PLAY SERVICES");
		}
	}

	private static boolean shouldSkipFlow()
	{
		if(!AppConfig.getInstance().isAccountCreated())
		{
			if(!AppReset.isDebugBuild())
				return false;
			return false;
		}
		return false;
	}

	/**
	 * A failure in either step is caught and printed; if resetting the config throws, the contact
	 * tables are left as they were.
	 */
	private void resetConfig()
	{
		try
		{
			Logger.logError(this, "Resetting App Config because Provisioning URL detected");
			AppConfig.getInstance().resetToDefault();
			new ContactDatabaseHelper(this, "forfone_db").clearAllTables();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isProvisioningUri()
	{
		Logger.logInfo(this, "isProvisioning URI: %s", dataUri);

		try
		{
			String prefix = getResources().getString(R.string.url_autoprovisioning_scheme) + "://"
					+ getResources().getString(R.string.url_autoprovisioning_host)
					+ getResources().getString(R.string.url_autoprovisioning_path);
			if(dataUri.toString().matches(prefix))
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies every extra of the launch intent, the notification type included, onto the MainPager
	 * intent.
	 */
	private Intent createMainPagerIntent()
	{
		Intent intent = new Intent(this, MainPager.class);
		intent.putExtras(getIntent());
		return intent;
	}

	@Override
	public void onDestroy()
	{
		// Unregistering comes first, so this activity's registration is already gone when the
		// activity count below is read; services stop only with no active call and a count of
		// zero.
		AccountManager2.getInstance().unregisterActivity(this);
		EventBroadcaster.unregisterIfNeeded(this);

		// Shutdown all services
		if (CallRegistry.getInstance().countActive() == 0 && AccountManager2.getActivityCount() == 0) {
			Logger.logInfo(this, "STOPPING ALL SERVICES!");
			EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.STOP).from(this));
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is read as an AppEvent ordinal whatever the request code; any other
		// event leaves this activity open.
		AppEvent result = AppEvent.fromOrdinal(resultCode);

		switch (result)
		{
			case REGISTER_CANCEL:
			case FINISH_APP:
				finish();

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Success and failure alike go to resumeAfterUpdate, which proceeds only once the 3-second
	 * wait has passed and loading has ended.
	 */
	public void onEventMainThread(UpdateAppEvent event)
	{
		Logger.logInfo(this, "UpdateAppEvent received, result: %b", event.success);
		resumeAfterUpdate();
	}

	@Override
	public final void onUpdateResult(boolean result)
	{
		if(result)
		{
			startFlow();
		}
	}

	private void resumeAfterUpdate()
	{
		if(waitingForUpdate && !AccountManager2.isLoading())
		{
			Logger.logInfo(this, "Proceeding after updating app!");
			dismissUpdatingDialog();
			startFlow();
		}
	}

	private void showUpdatingDialog()
	{
		// getDialog() may return null, in which case nothing is shown and dismissUpdatingDialog
		// has nothing to close.
		progressDialog = new MessageDialog(this, R.string.word_updating).getDialog();
		if (progressDialog != null)
		{
			progressDialog.show();
		}
	}

	private void dismissUpdatingDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns true only on SUCCESS and then stores 0; a user-recoverable code is stored and yields
	 * false, while an unrecoverable one finishes this activity and also yields false.
	 */
	private boolean checkPlayServicesQuiet() {
		boolean googlePlayServicesSuccessful = false;
		int googlePlayServiceError = PlayServicesUtil.getConnectionStatus(this);
		if (googlePlayServiceError != ConnectionResult.SUCCESS) {
			if (PlayServicesUtil.isUserRecoverable(googlePlayServiceError)) {
				prefs.edit().putInt("prefs_google_play_service_error", googlePlayServiceError).apply();
			} else {
				Logger.logInfo(this, "This device is not supported.");
				finish();
			}
		} else {
			prefs.edit().putInt("prefs_google_play_service_error", 0).apply();
			googlePlayServicesSuccessful = true;
		}
		return googlePlayServicesSuccessful;
	}
}
