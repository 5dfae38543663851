/*
 * Shows a cancelable message under the permission dialog title, with only a Cancel button. Both
 * constructors end in the String one. The dialog is null only when the activity is gone, so an
 * empty message still produces a dialog.
 */
package unnamed;

import android.app.Activity;

import net.vtr.softphone.R;

final public class SimpleMessageDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public SimpleMessageDialog(Activity activity, int messageResId)
	{
		// activity.getString runs before the gone check, so this variant needs a non-null
		// activity.
		this(activity, activity.getString(messageResId));
	}

	public SimpleMessageDialog(Activity activity, String messageResText)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.dialog_ask_permission_title)
				.setMessage(messageResText)
				.setCancelable(true)
				.setNegativeText(R.string.word_cancel)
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
}
