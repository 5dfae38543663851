/*
 * Shows a non-cancelable network error with a button that opens the system settings screen and a
 * Cancel button. Both button lambdas pass closeApp as false, so neither click finishes the
 * activity. The dialog is null if the activity was already gone at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import net.vtr.softphone.R;

final public class NetworkErrorDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public NetworkErrorDialog(Activity activity)
	{
		this(activity, (byte)0);
	}

	private NetworkErrorDialog(Activity activity, byte cancelable)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.word_error)
				.setMessage(R.string.network_message)
				.setCancelable(false)
				.setPositiveText(R.string.network_btn_ok_settings)
				.setNegativeText(R.string.word_cancel)
				.setOnPositiveClick((dialog, action) -> this.onSettingsClick(false, dialog, action))
				.setOnNegativeClick((dialog, action) -> this.onCancelClick(false, dialog, action))
				.create();
	}

	public Dialog2 getDialog()
	{
		AppReset.isDebugBuild();

		if(isActivityGone())
			return null;
		return dialog;
	}

	// HELPERS -------------------------------------------------------------------------------------

	private boolean isActivityGone()
	{
		return (activity == null || activity.isFinishing() || activity.isDestroyed());
	}

	/**
	 * Starts Settings.ACTION_SETTINGS only when ActivityHelper reports it resolvable, so on a
	 * device without such a screen nothing opens. It returns early if the activity is gone by the
	 * time of the click.
	 */
	private void onSettingsClick(boolean closeApp, Dialog2 dialog, DialogAction action)
	{
		if(isActivityGone())
			return;

		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		if(ActivityHelper.isIntentResolvable(activity, intent))
			activity.startActivity(intent);

		if(closeApp)
			activity.finish();
	}

	/**
	 * With closeApp false this click does nothing beyond what Dialog2 itself does.
	 */
	private void onCancelClick(boolean closeApp, Dialog2 dialog, DialogAction action)
	{
		if(isActivityGone())
			return;

		if(closeApp)
			activity.finish();
	}
}
