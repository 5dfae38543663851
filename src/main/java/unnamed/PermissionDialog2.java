/*
 * Explains why permissions are needed and, on OK, requests them through ActivityHelper with the
 * given RequestCode, so the result reaches the activity under that code. The dialog cannot be
 * cancelled, and only the OK button has a handler. It is null when the activity is gone, the
 * permission array is empty, no request code is given, or the message is empty.
 */
package unnamed;

import android.app.Activity;

import net.vtr.softphone.R;

final public class PermissionDialog2
{
	private final Activity activity;

	private final Dialog2 dialog;

	private PermissionDialog2(Activity activity, int messageResId, final String[] permissions, final RequestCode requestCode)
	{
		// Resolves the string before any check, so the activity must be non-null here.
		this(activity, activity.getString(messageResId), permissions, requestCode);
	}

	public PermissionDialog2(Activity activity, String messageResText, final String[] permissions, final RequestCode requestCode)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(!ValueChecks.hasArrayItems(permissions) || requestCode == null || ValueChecks.isEmptyText(messageResText))
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.dialog_ask_permission_title)
				.setMessage(messageResText)
				.setCancelable(false)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.setOnPositiveClick((dialog, action) -> this.requestPermissions(permissions, requestCode, dialog, action))
				.create();
	}


	public Dialog2 getDialog()
	{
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
	 * Ignores the dialog and action arguments and passes on the array and code captured at
	 * construction.
	 */
	private void requestPermissions(String[] permissions, RequestCode requestCode, Dialog2 dialog, DialogAction action)
	{
		ActivityHelper.requestPermissions(activity, permissions, requestCode);
	}
}
