/*
 * Wraps a cancelable dialog that shows a message with a progress indicator. The public constructor
 * takes a string resource and resolves it through the activity. The dialog stays null when the
 * activity is gone or the text is empty. The private setters update the message in place and do
 * nothing when the dialog is null.
 */
package unnamed;

import android.app.Activity;

public final class MessageDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public MessageDialog(Activity activity, int messageStringId)
	{
		// activity.getString runs before the gone check, so a null activity throws here.
		this(activity, activity.getString(messageStringId));
	}

	private MessageDialog(Activity activity, String message)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(ValueChecks.isEmptyText(message))
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setMessage(message)
				.setProgress(true, 0)
				.setCancelable(true)
				.create();
	}

	public Dialog2 getDialog()
	{
		if(isActivityGone())
			return null;
		return dialog;
	}

	private void setMessageResource(int messageResId)
	{
		if(dialog != null)
			dialog.setMessageResource(messageResId);
	}

	private void setMessage(String message)
	{
		if(dialog != null)
			dialog.setMessage(message);
	}

	// HELPERS -------------------------------------------------------------------------------------

	private boolean isActivityGone()
	{
		return (activity == null || activity.isFinishing() || activity.isDestroyed());
	}
}
