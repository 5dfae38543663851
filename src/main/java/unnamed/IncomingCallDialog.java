/*
 * Wraps a cancelable incoming-call notice; cancelling it ends the host activity with a result code
 * equal to AppEvent.FINISH_APP's ordinal. The dialog is null when the activity is already
 * finishing or destroyed, and getDialog also returns null once the activity is gone.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import net.vtr.softphone.R;

final public class IncomingCallDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public IncomingCallDialog(Activity activity)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.dialog_incoming_call_title)
				.setMessage(R.string.dialog_incoming_call_text)
				.setCancelable(true)
				.setOnCancel(dialog -> IncomingCallDialog.this.onCancel(dialog))
				.create();
	}

	private void onCancel(DialogInterface dialog)
	{
		// Cancelling this dialog ends the activity with the FINISH_APP result
		if(isActivityGone())
			return;

		// The result code is an enum ordinal, so reordering AppEvent changes the value the caller
		// receives.
		activity.setResult(AppEvent.FINISH_APP.ordinal());
		activity.finish();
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
