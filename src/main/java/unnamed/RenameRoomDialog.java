package unnamed;

import android.app.Activity;

import net.vtr.softphone.R;

/**
 * An input dialog, prefilled with the room's cached name, that renames the room in the background.
 * The dialog is null when the Activity is gone, the jid is empty, the room is not cached, or its
 * name is empty.
 */
public final class RenameRoomDialog {


    private final Activity activity;
    public final Dialog2 dialog;


    public RenameRoomDialog(final Activity activity, String jid) {
        this.activity = activity;

        // Do not show the dialog when the Activity has already been destroyed or is finishing.
        if(this.isActivityGone()) {
            this.dialog = null;
            return;
        }

        // Without an existing JID to specify the referenced contact someone couldn't perform any action in here.
        if(ValueChecks.isEmptyText(jid)) {
            this.dialog = null;
            return;
        }

        // No cached entry exists for this room.
        if(ContactRoomCache.getInstance().getEntry(jid) == null) {
            this.dialog = null;
            return;
        }

        // Get the room's name for the common Dialog-prefill.
        String roomName = ContactRoomCache.getInstance().getEntry(jid).subject;

        // Allow renaming the room only when there is a proper name to rename from.
        if(ValueChecks.isEmptyText(roomName)) {
            this.dialog = null;
            return;
        }

        // Show an EditText-enabled dialog for defining the new room-name.
        this.dialog = new Dialog2.Builder(activity)
                .setTitle(this.activity.getString(R.string.change_room_name_dialog_headline))
                .setMessage(activity.getString(R.string.change_room_name_dialog_description))
                .enableInput()
                .enableMultiline()
                .setInput(this.activity.getString(R.string.change_room_name_dialog_hint), roomName,
                        false, (dialog, content) -> this.onRenameConfirmed(jid, dialog, content))
                .setCancelable(true)
                .setPositiveButton(R.string.word_ok)
                .setNegativeButton(R.string.word_cancel)
                .build();
    }


    /**
     * The new name is submitted as entered, with no check for empty text or whether the Activity
     * is gone.
     */
    private void onRenameConfirmed(final String jid, final Dialog2 dialog, final CharSequence newRoomName) {
        // Perform the renaming of the room in background.
        AsyncTaskExecutor.executeOnThreadPool(new ChangeRoomConfigTask(this.activity, newRoomName.toString(), jid));
    }


    ////////////////////////////////////////////////
    /////
    /////   NORMAL METHODS
    /////
    ////////////////////////////////////////////////


    private Dialog2 getDialog() {
        return this.isActivityGone()? null : this.dialog;
    }


    public final boolean isActivityGone() {
        return (this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed());
    }


}
