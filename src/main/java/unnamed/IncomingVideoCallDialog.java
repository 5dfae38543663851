/*
 * Asks the user to accept or reject a video request on one call and reports the answer on the app
 * EventBus as a SipCallEvent, with this object as its sender. setCancelable(false) stops the user
 * from cancelling it, so the answer comes from the OK or the Cancel button. The dialog is null
 * when the activity is gone or no call is given.
 */
package unnamed;

import android.app.Activity;

import com.bribevik.sipstack.events.SipCallEvent;

import net.vtr.softphone.R;

public final class IncomingVideoCallDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public IncomingVideoCallDialog(Activity activity, final CallData call)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}
		if(call == null)
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.incoming_video_call_title)
				.setMessage(R.string.incoming_video_call_message)
				.setCancelable(false)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.setOnPositiveClick((dialog, action) -> this.onAccept(call, dialog, action))
				.setOnNegativeClick((dialog, action) -> this.onReject(call, dialog, action))
				.create();
	}

	/**
	 * Posts CALL_USER_ACCEPTED_VIDEO for the captured call; the dialog and action arguments are
	 * not read.
	 */
	private void onAccept(CallData call, Dialog2 dialog, DialogAction action)
	{
		EventBus.getInstance().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_USER_ACCEPTED_VIDEO, call).from(this));
	}

	/**
	 * Posts CALL_USER_REJECTED_VIDEO for the captured call; whatever handles that event decides
	 * what happens to the video.
	 */
	private void onReject(CallData call, Dialog2 dialog, DialogAction action)
	{
		EventBus.getInstance().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_USER_REJECTED_VIDEO, call).from(this));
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
