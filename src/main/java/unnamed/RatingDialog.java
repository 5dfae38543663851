/*
 * Asks the user to rate the app and, on OK, opens the store listing with an ACTION_VIEW intent on
 * a market: URI. The constructor is private, so instances come only from inside this class; the
 * dialog is null if the activity was already gone.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.vtr.softphone.R;

final public class RatingDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	private RatingDialog(Activity activity)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		dialog =  new Dialog2.Builder(activity)
				.setTitle(R.string.rating_dialog_title)
				.setMessage(R.string.rating_dialog_text)
				.setCancelable(false)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.setOnPositiveClick((dialog, action) -> this.onOpenStore(dialog, action))
				.create();

	}

	private Dialog2 getDialog()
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

	private void onOpenStore(Dialog2 dialog, DialogAction action)
	{
		// Ignores its arguments and always opens the same store URI.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.softphone")));
	}
}
