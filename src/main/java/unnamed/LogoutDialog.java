/*
 * Runs the logout flow in stages: a confirm dialog, then a progress dialog while a background task
 * unregisters the push token, then app data is wiped and the process exits. The task reports back
 * through MessageHandler, which holds this object weakly and retries a failed unregister up to
 * three times before clearing data anyway. After the data is cleared, a handler finishes the
 * activity at 4 seconds, unless the settings tab is shown, and ends the process at 5 seconds. Once
 * OK is pressed, the dialog field holds the progress dialog instead of the confirm dialog.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import net.vtr.softphone.R;

public final class LogoutDialog
{
	public Dialog2 dialog;
	final Activity activity;
	/**
	 * Created together with the object, so it binds to the looper of the constructing thread,
	 * which must have one.
	 */
	final MessageHandler messageHandler = new MessageHandler(this);

	public LogoutDialog(Activity activity)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		dialog = new Dialog2.Builder(activity)
				.setTitle(activity.getString(R.string.dialog_logout_title))
				.setMessage(activity.getString(R.string.dialog_logout_content))
				.setCancelable(true)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.setOnPositiveClick(new Dialog2.ButtonClickListener() {
					@Override
					public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction which) {
						try {
							Logger.logError(this, "Logout started...");
							// The confirm dialog is dismissed and the field is swapped to the
							// progress dialog, so finishIfNeeded later dismisses the progress
							// dialog.
							LogoutDialog.this.dialog.dismiss();

							LogoutDialog.this.dialog = new Dialog2.Builder(LogoutDialog.this.activity)
									.setMessage(R.string.dialog_logout_progress)
									.setProgress(true, 0)
									.setCancelable(true)
									.show();

							Logger.logError(this, "Unregister Push Token on Server...");

							// The task gets messageHandler so that its outcome arrives as a
							// UiEvent in handleMessage below.
							AsyncTaskExecutor.executeOnThreadPool(new UnregisterPushTokenTask(messageHandler), new Void[0]);
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}
				}).create();
	}

	private Dialog2 getDialog()
	{
		if(isActivityGone())
			return null;
		return dialog;
	}

	private Dialog2 createProgressDialog() {
		return new Dialog2.Builder(activity)
				.setMessage(R.string.dialog_logout_progress)
				.setProgress(true, 0)
				.setCancelable(true)
				.show();
	}

	private void clearAppData() {
		Logger.logError(this, "Clearing App Data...");

		AppReset.clearAppData(this.activity);

		// Both delays count from now: the finish runs at 4000 ms, before exit(200) at 5000 ms.
		Handler delayHandler = new Handler();
		delayHandler.postDelayed(() -> {
			LogoutDialog.this.finishIfNeeded();
		}, 4000);
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.logError(this, "Exiting App...");
				Runtime.getRuntime().exit(200);
			}
		}, 5000);
	}

	/**
	 * Expects dialog to be non-null, which holds whenever the constructor built the confirm
	 * dialog.
	 */
	private void finishIfNeeded() {
		dialog.dismiss();
		if(!AppConfig.getInstance().isShowSettingsTab())
		{
			activity.finish();
		}
	}

	// HELPERS -------------------------------------------------------------------------------------

	public boolean isActivityGone()
	{
		return (activity == null || activity.isFinishing() || activity.isDestroyed());
	}

	static final class MessageHandler extends Handler {
		/**
		 * Counts failed unregister attempts; it is reset to 0 when the handler gives up.
		 */
		private int retryCount = 0;
		/**
		 * Weak, so a pending message does not keep the dialog and its activity alive; messages
		 * that arrive after it is collected are dropped.
		 */
		final WeakReference<LogoutDialog> owner;

		MessageHandler(LogoutDialog parent)
		{
			this.owner = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(@NonNull Message msg)
		{
			final LogoutDialog parent = owner.get();
			if(parent == null)
				return;

			UiEvent event = UiEvent.fromOrdinal(msg.what);
			Logger.logVerbose(ContactDetailDialog.class, "HANDLER MESSAGE RECEIVED: %s", event);

			switch(event)
			{
				case PUSH_TOKEN_SENT:
				{
					parent.clearAppData();
					break;
				}
				case PUSH_TOKEN_SENT_ERROR:
				{
					Logger.logError(this, "Unregister Push Token on Server ... FAILURE");

					this.retryCount++;
					// E.g. failures 1, 2 and 3 each start a retry; the fourth failure makes
					// retryCount 4, so data is cleared with no further unregister.
					if (this.retryCount <= 3) {
						Logger.logError(this, "Unregister Push Token on Server ... RETRY #%d", this.retryCount);

						AsyncTaskExecutor.executeOnThreadPool(new UnregisterPushTokenTask(this), new Void[0]);
					} else {
						this.retryCount = 0;

						Logger.logError(this, "Unregister Push Token on Server ... Too many failed attempts, clearing app data");

						parent.clearAppData();
						break;
					}
				}
			}
		}
	}
}
