package unnamed;

import android.app.Activity;

import net.vtr.softphone.R;

/**
 * A confirmation dialog whose confirm callback starts ClearHistoryTask in the background. The
 * dialog is null when the Activity is gone.
 */
public final class SendLogDialog {


    private final Activity activity;
    public final Dialog2 dialog;


    public SendLogDialog(final Activity activity) {
        this.activity = activity;

        // Do not show the dialog when the Activity has already been destroyed or is finishing.
        if(isActivityGone()) {
            this.dialog = null;
            return;
        }

        // Show a dialog to validate the User's ACTION.
        this.dialog = new Dialog2.Builder(activity)
                .setTitle(R.string.word_warning)
                .setMessage(R.string.dialog_log_text)
                .setCancelable(true)
                .setPositiveButton(R.string.word_ok)
                .setNegativeButton(R.string.word_cancel)
                .setCallback((dialog, action) -> this.onClearHistoryConfirmed(dialog, action))
                .build();
    }


    /**
     * Only OK runs the task; Cancel keeps the log.
     */
    private void onClearHistoryConfirmed(Dialog2 dialog, DialogAction action) {
        // Nothing runs on Cancel, or when the activity has been closed or finished prior to this step.
        if(action != DialogAction.POSITIVE || this.isActivityGone()) {
            return;
        }

        // Run the task in background.
        AsyncTaskExecutor.executeOnThreadPool(new ClearHistoryTask());
    }


    private Dialog2 getDialog() {
        return this.isActivityGone()? null : this.dialog;
    }


    public final boolean isActivityGone() {
        return (this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed());
    }


}
