package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;

import net.vtr.softphone.R;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Background task that joins a MUC room if needed, submits a fixed configuration and sets the
 * subject, then shows an error dialog on failure.
 */
public final class ChangeRoomConfigTask extends EventAsyncTask<Void, Void, Boolean> {

	// Attributes
	private final WeakReference<Activity> activityRef;
	private final String roomName;
	private final String roomJid;


	//================
	// EventAsyncTask
	//================


	public ChangeRoomConfigTask(final Activity activity, final String roomName, final String roomJid) {
		// Held weakly so a finished activity can be collected while the task runs; the dialog is
		// skipped once it is gone.
		this.activityRef = new WeakReference<>(activity);
		this.roomName = roomName;
		this.roomJid = roomJid;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		Boolean result = Boolean.FALSE;
		// Both values must have text, otherwise the task reports failure without touching the
		// network.
		if (ValueChecks.hasText(this.roomJid) && ValueChecks.hasText(this.roomName)) {
			try {
				result = joinAndConfigure(
					PresenceManager.getInstance().connection,
					this.roomJid,
					this.roomName
				);
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public final void onPostExecute(final Boolean success) {
		super.onPostExecute(success);

		// Show dialog
		if (!success && this.activityRef.get() != null) {

			// Prepare dialog
			final Activity activity = this.activityRef.get();
			// Only shown for a failed result and while the activity still exists.
			final Dialog2 dialog = new ErrorDialog(
				activity,
				R.string.error_group_chat_change_description
			).getDialog();
			if (dialog != null) {
				dialog.show();
			}
		}
	}


    /**
     * Joins a MUC room and applies XEP-0045-compatible configuration settings.
     *
     * @param connection
     *     An active XMPPConnection which can be used to open a new MultiUserChat.
     * @param roomJid
     *     A fully-formed MUC entity bare JID ("room@conference.example").
     * @param roomName
     *     The name of the room to be configured.
     * @return
     *     TRUE if the room was successfully joined and configured. FALSE in any other case.
     */
    private static boolean joinAndConfigure(final XMPPConnection connection, final String roomJid,
                                            final String roomName)
        throws InterruptedException, SmackException.NoResponseException, SmackException.NotConnectedException,
               XMPPException.XMPPErrorException, MultiUserChatException.NotAMucServiceException,
               XmppStringprepException {
        // A cached room reuses its existing MultiUserChat, so an already joined session is not
        // joined twice.
        final MucRoom room = ContactRoomCache.getInstance().getEntry(roomJid);
        final MultiUserChat muc;
        if (room != null) {
            muc = room.muc;
        }
        else {
            muc = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        }
        if (muc != null) {
            // Join room
            if (!muc.isJoined()) {
                // Joins under the configured username as nickname; the configuration form is only
                // available to occupants.
                muc.join(Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)));
            }
            // Retrieve configuration form
            final Form form = muc.getConfigurationForm();
            // Every visible field with a variable is first answered with the server's current
            // value, so settings not overridden below keep their present state.
            final Form answerForm = form.createAnswerForm();
            for (final FormField field : form.getFields()) {
                if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                    // Set the default value of this answer to the current one from the server.
                    answerForm.setDefaultAnswer(field.getVariable());
                }
            }
            // Persistent room?
            answerForm.setAnswer("muc#roomconfig_persistentroom", true);
            // Set room description
            answerForm.setAnswer("muc#roomconfig_roomdesc", ChatUtils.escapeXml(roomName));
            // Set room name.
            answerForm.setAnswer("muc#roomconfig_roomname", ChatUtils.escapeXml(roomName));
            // Whois Anyone
            answerForm.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"));
            // Public room (do not show in public room directory)
            answerForm.setAnswer("muc#roomconfig_publicroom", false);
            // Allow occupants to change the subject
            answerForm.setAnswer("muc#roomconfig_changesubject", true);
            // Unmoderated, members-only, with a history of 200 messages.
            answerForm.setAnswer("muc#roomconfig_moderatedroom", false);
            answerForm.setAnswer("muc#roomconfig_membersonly", true);
            answerForm.setAnswer("muc#roomconfig_historylength", 200);
            // Submit room configuration
            muc.sendConfigurationForm(answerForm);
            // Also set room subject
            muc.changeSubject(ChatUtils.escapeXml(roomName));
            // The subject is changed after the form is sent, so it follows the new configuration.
            return true;
        }
        return false;
    }

}
