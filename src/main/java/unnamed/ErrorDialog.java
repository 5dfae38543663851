package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import net.vtr.softphone.R;

/**
 * Shows an error message with a single OK button and can finish the Activity on OK or cancel. The
 * dialog is null when the Activity is gone or the title or message is empty.
 */
public final class ErrorDialog {


    private final Activity activity;
    private final Dialog2 dialog;


    /**
     * Shows an error dialog with a static message of an resource.
     *
     * @param messageRes Resource string for an error which happened and shows up as message within this dialog.
     */
    public ErrorDialog(Activity activity, int messageRes) {
        // Every constructor calls activity.getString before any gone check, so a null Activity
        // throws here rather than yielding a null dialog.
        this(activity, activity.getString(R.string.word_error), activity.getString(messageRes), false);
    }


    public ErrorDialog(Activity activity, String message) {
        this(activity, activity.getString(R.string.word_error), message, false);
    }


    /**
     * A custom constructor which shows an error dialog with a custom message (rather than a resource message).
     *
     * @param activity The hosting Activity.
     * @param message The message string to be displayed.
     * @param finishActivityOnDismiss A flag to decide whether to finish the Activity when the Dialog is dismissed.
     */
    private ErrorDialog(final Activity activity, String message, boolean finishActivityOnDismiss) {
        this(activity, activity.getString(R.string.word_error), message, finishActivityOnDismiss);
    }


    /**
     * Shows the error about discovering public rooms and finishes the Activity when the Dialog is closed.
     *
     * @param activity The hosting Activity.
     */
    public ErrorDialog(final Activity activity) {
        this(activity, activity.getString(R.string.word_error), activity.getString(R.string.error_discover_public_rooms_description), true);
    }


    /**
     * Shows an error dialog with a title and a message from resources.
     *
     * @param titleRes Resource string for the title of this Dialog.
     * @param messageRes Resource string for an error which happened and shows up as message within this dialog.
     */
    private ErrorDialog(Activity activity, int titleRes, int messageRes) {
        this(activity, activity.getString(titleRes), activity.getString(messageRes), false);
    }


    /**
     * Shows an error dialog with a title and a message from resources.
     *
     * @param activity The hosting Activity.
     * @param titleRes Resource string for the title of this Dialog.
     * @param messageRes Resource string for an error which happened and shows up as message within this dialog.
     * @param finishActivityOnDismiss A flag to decide whether to finish the Activity when the Dialog is dismissed.
     */
    private ErrorDialog(final Activity activity, int titleRes, int messageRes, boolean finishActivityOnDismiss) {
        this(activity, activity.getString(titleRes), activity.getString(messageRes), finishActivityOnDismiss);
    }


    private ErrorDialog(Activity activity, String title, String message) {
        this.activity = activity;
        this.dialog = this.buildDialog(title, message, false);
    }


    /**
     * All other constructors end here; the three-argument String form never finishes the Activity.
     */
    private ErrorDialog(final Activity activity, String title, String message, boolean finishActivityOnDismiss) {
        this.activity = activity;
        this.dialog = this.buildDialog(title, message, finishActivityOnDismiss);
    }


    private Dialog2 buildDialog(String title, String message, boolean finishActivityOnDismiss) {
        if(this.isActivityGone()) {
            return null;
        }

        if(ValueChecks.isEmptyText(message) || ValueChecks.isEmptyText(title)) {
            return null;
        }

        return new Dialog2.Builder(this.activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.word_ok)
                .setPositiveCallback((dialog, action) -> this.onOkClicked(finishActivityOnDismiss, dialog, action))
                .setOnCancelListener((dialog) -> this.onCancelDismissed(finishActivityOnDismiss, dialog))
                .build();
    }


    ////////////////////////////////////////////////
    /////
    /////   CALLBACKS
    /////
    ////////////////////////////////////////////////


    private void onOkClicked(boolean finishActivityOnDismiss, Dialog2 dialog, DialogAction action) {
        if(!this.isActivityGone()) {
            // Finish the Activity if requested.
            if(finishActivityOnDismiss) {
                dialog.dismiss();
                this.activity.finish();
            }
        }
    }


    private void onCancelDismissed(boolean finishActivityOnDismiss, DialogInterface dialogInterface) {
        // Finish the Activity if requested.
        if(!this.isActivityGone() && finishActivityOnDismiss) {
            dialogInterface.dismiss();
            this.activity.finish();
        }
    }


    ////////////////////////////////////////////////
    /////
    /////   NORMAL METHODS
    /////
    ////////////////////////////////////////////////


    public final Dialog2 getDialog() {
        return this.isActivityGone()? null : this.dialog;
    }


    /**
     * Appends the message of the passed string resource to the existing ones. Error messages are concatenated
     * in each line for each passed call.
     *
     * @param messageRes Resource of the error message to display.
     */
    private void showStringResource(int messageRes) {
        // Check if the activity has been closed or finished to prevent exceptions.
        if(this.isActivityGone()) {
            return;
        }

        try {
            String message = this.activity.getString(messageRes);
            if(ValueChecks.hasText(message)) {
                this.appendMessage(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This adds the text on a new line below any existing message. Empty input, or an Activity
     * that is gone, is ignored.
     */
    public final void appendMessage(String message) {
        if(ValueChecks.isEmptyText(message))
            return;

        // Logically appending message with a line-break.
        if(this.getDialog() != null && this.getDialog().getMessageView() != null) {
            // The message view is read again each time, so earlier appends and clearMessage calls
            // are kept.
            String existingMessage = this.getDialog().getMessageView().getText().toString();

            // Build the concatenated message string.
            StringBuilder builder = new StringBuilder();
            if (ValueChecks.hasText(existingMessage)) {
                builder.append(existingMessage);
                builder.append("\n");
            }
            builder.append(message);

            // Apply the concatenated message back to this dialog UI.
            this.getDialog().getMessageView().setText(builder.toString());
        }
    }


    public final void clearMessage() {
        if(this.getDialog() != null && this.getDialog().getMessageView() != null) {
            this.getDialog().getMessageView().setText(null);
        }
    }


    private boolean isActivityGone() {
        return (this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed());
    }


}
