package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bribevik.sip.gui.activities.ChooseGroupChatMembersActivity;

import net.vtr.softphone.R;

/**
 * Asks for a room name, then creates the group chat in the background and shows a loading dialog.
 * The dialog is null when the Activity is gone, there is no network, or the config disallows
 * mobile-data chat.
 */
public final class RoomCreator {

    final Activity activity;
    public Dialog2 dialog;
    private final RoomHandler handler = new RoomHandler(this);

    public RoomCreator(Activity activity) {
        this.activity = activity;

        // Do not show the dialog when the Activity has already been destroyed or is finishing.
        if(isActivityGone()) {
            this.dialog = null;
            return;
        }

        // Kick off if the connection is not available. We cannot create a room for this Device.
        if(!DeviceUtils.isNetworkConnected(this.activity)) {
            Toast.makeText(this.activity, R.string.network_message, Toast.LENGTH_LONG).show();

            this.dialog = null;
            return;
        }

        // Kick off if the User is not allowed to use GSM data as the only chat-data (from Configs).
        if(!AppConfig.getInstance().isUseGsmDataChatOption()) {
            Toast.makeText(this.activity, R.string.network_message_gsm_data_unallowed, Toast.LENGTH_LONG).show();

            this.dialog = null;
            return;
        }

        this.dialog = new Dialog2.Builder(activity)
                .setTitle(activity.getString(R.string.create_room_dialog_headline))
                .setMessage(activity.getString(R.string.create_room_dialog_description))
                .enableInput()
                .setInput(activity.getString(R.string.create_room_dialog_hint), null, false, (dialog, content) -> onRoomNameEntered(dialog, content))
                .setCancelable(true)
                .setPositiveButton(R.string.word_ok)
                .setNegativeButton(R.string.word_cancel)
                .build();
    }


    private void onRoomNameEntered(final Dialog2 dialog, final CharSequence roomName) {
        // Empty names are ignored and the input dialog stays as it is.
        if(!isActivityGone() && ValueChecks.hasText(roomName)) {
            // The Task is now submitted and the Dialog is not needed anymore.
            // Future status/callback will be displayed in a second loading-Dialog.
            this.dialog.dismiss();

            // The dialog field now points to the loading dialog, which the handler dismisses on
            // success or failure.
            this.dialog = this.createLoadingDialog();

            // Trigger asynchronous creation of the group chat.
            AsyncTaskExecutor.executeOnThreadPool(new CreateGroupChatTask(this.handler, roomName.toString()));
        }
    }


    private Dialog2 getActiveDialog() {
        return this.isActivityGone()? null : this.dialog;
    }


    public final boolean isActivityGone() {
        return (this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed());
    }


    private Dialog2 createLoadingDialog() {
        return new Dialog2.Builder(this.activity)
                .setMessage(R.string.create_room_dialog_loading)
                .setLoading(true, 0)
                .setCancelable(true)
                .show();
    }


    /**
     * Handler class responsible for receiving asynchronous status information.
     */
    static final class RoomHandler extends Handler {

        /**
         * A strong reference, unlike ImageLoadHandler, so the Activity stays reachable until the
         * pending message is handled.
         */
        final RoomCreator roomCreator;

        RoomHandler(RoomCreator creator) {
            this.roomCreator = creator;
        }

        @Override
        public final void handleMessage(Message msg) {
            if(msg != null && this.roomCreator != null) {
                // Parse/convert the received message ID to an Enum.
                UiEvent message = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(this.roomCreator, "HANDLER MESSAGE RECEIVED: %s", message);

                // Check the event code and handle the event accordingly.
                switch (message) {
                    case GROUP_CHAT_OK:
                        // Try to get the JID of the room we received from the ChatServer.
                        final String jid = (String) msg.obj;

                        Intent intent = new Intent(this.roomCreator.activity, ChooseGroupChatMembersActivity.class);
                        intent.putExtra("extra_group_chat", jid);
                        intent.putExtra("extra_from_group_chat", false);
                        this.roomCreator.activity.startActivity(intent);

                        // Dismiss the loading dialog.
                        if(this.roomCreator.dialog != null) {
                            this.roomCreator.dialog.dismiss();
                        }

                        break;
                    case GROUP_CHAT_NOK:
                        // Dismiss the loading dialog.
                        if(this.roomCreator.dialog != null) {
                            this.roomCreator.dialog.dismiss();
                        }

                        // Display a short message to the User.
                        Toast.makeText(this.roomCreator.activity, R.string.create_room_dialog_description, Toast.LENGTH_LONG).show();

                        break;
                }
            }
        }
    }



}
