/*
 * Creates a new multi-user chat room on a background thread, records it locally and reports the
 * outcome to an optional UI handler. doInBackground runs createGroupChat, which builds a room id
 * from the configured XMPP username plus the current time and has createRoom join and configure
 * the room on the server. It then saves the room to the room database, stores a create-room event,
 * caches a MucRoom wrapper and joins again with an entry configuration. The room JID string, or
 * null on any failure, reaches onPostExecute, which posts a message-overview query and reports
 * GROUP_CHAT_OK with the JID or GROUP_CHAT_NOK to the handler.
 */
package unnamed;

import android.os.Handler;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;

import java.util.Collections;

import net.vtr.softphone.R;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public final class CreateGroupChatTask extends EventAsyncTask {

    /**
     * Room subject, escaped for XML and used as the room name, description and subject; it is also
     * stored unescaped with the room in the database.
     */
    private final String subject;
    /**
     * May be null; then onPostExecute sends no result message and only the event bus is notified.
     */
    private final Handler handler;

    @Override
    protected Object doInBackground(Object[] objects) {
        return createGroupChat();
    }

    @Override
    public void onPostExecute(Object result) {
        // The result is the room JID from createGroupChat, or null when creation was cancelled,
        // returned no room or threw.
        String s = (String) result;
        super.onPostExecute(s);
        EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
        if (handler != null) {
            // Any non-blank JID counts as success and is sent as the message object; null or blank
            // text sends GROUP_CHAT_NOK with no payload.
            if (ValueChecks.hasText(s)) {
                handler.sendMessage(handler.obtainMessage(UiEvent.GROUP_CHAT_OK.ordinal(),
                        StringUtils.maybeToString(s)));
            } else {
                handler.sendMessage(handler.obtainMessage(UiEvent.GROUP_CHAT_NOK.ordinal()));
            }
        }
    }

    public CreateGroupChatTask(Handler handler, String subject) {
        this.subject = subject;
        this.handler = handler;
    }

    private String createGroupChat() {
        try {
            final MainApplication application = MainApplication.getInstance();
            // Without the application there is no context for the database writes, so the task
            // stops before touching the connection.
            if (application == null) {
                Logger.logError(this, "Cancel because Context is null!");
                return null;
            }

            // The room's local part is the username followed by epoch milliseconds, e.g. username
            // "u1" at 1234 ms gives "u11234", which keeps ids from one account distinct across
            // calls made at different milliseconds.
            MultiUserChat muc = createRoom(
                    PresenceManager.getInstance().connection,
                    AppConfig.getInstance().getStringById(R.string.xmpp_username)
                            + System.currentTimeMillis(), subject);

            if (muc != null) {
                String jid = StringUtils.maybeToString(muc.getRoom());
                // Local records are written before the second join, so if that join or the room
                // info lookup throws, the room stays saved and cached while the method still
                // returns null.
                RoomDatabase.saveRoom(application, jid, subject);
                GroupMessageStore.insertCreateRoomEvent(application, jid);
                final MucRoom room = new MucRoom(muc);
                ContactRoomCache.getInstance().putEntry(StringUtils.maybeToString(muc.getRoom()), room);
                // Joins with the configured username as nickname, no password and the default
                // Smack reply timeout.
                muc.join(muc.getEnterConfigurationBuilder(
                        Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)))
                        .withPassword(null)
                        .timeoutAfter(SmackConfiguration.getDefaultReplyTimeout())
                        .build());
                // Room info from the server is applied to the same MucRoom object already put into
                // the cache, so the cached entry sees it.
                room.applyRoomInfo(MultiUserChatManager.getInstanceFor(
                        PresenceManager.getInstance().connection).getRoomInfo(muc.getRoom()));
                return StringUtils.maybeToString(muc.getRoom());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void finishGroupChat(String s) {
        super.onPostExecute(s);
        EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
        if (handler != null) {
            if (ValueChecks.hasText(s)) {
                handler.sendMessage(handler.obtainMessage(UiEvent.GROUP_CHAT_OK.ordinal(),
                        StringUtils.maybeToString(s)));
            } else {
                handler.sendMessage(handler.obtainMessage(UiEvent.GROUP_CHAT_NOK.ordinal()));
            }
        }
    }

    /**
     * Joins roomId at the configured MUC server, which creates the room when absent, then submits
     * a configuration form and sets the subject. The answer form starts from the server default
     * for each visible field, then overrides nine settings: persistent, name and description from
     * the escaped subject, real JIDs visible to anyone, not public, occupants may change the
     * subject, unmoderated, members-only and a 200-message history. Any server, network or JID
     * error propagates to createGroupChat.
     */
    private static MultiUserChat createRoom(
            XMPPConnection connection, String roomId, String subject) throws InterruptedException,
            SmackException.NoResponseException, SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, MultiUserChatException.NotAMucServiceException,
            XmppStringprepException {
        final MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom((roomId + "@" + AppConfig.getInstance().getMucServer())));
        muc.join(Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)));
        final Form configureForm = muc.getConfigurationForm();
        final Form answerForm = configureForm.createAnswerForm();
        for (final FormField field : configureForm.getFields()) {
            // Hidden fields and fields without a variable name are left out; every other field
            // gets the server default so the submitted form is complete before the overrides
            // below.
            if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                answerForm.setDefaultAnswer(field.getVariable());
            }
        }
        answerForm.setAnswer("muc#roomconfig_persistentroom", true);
        answerForm.setAnswer("muc#roomconfig_roomdesc", ChatUtils.escapeXml(subject));
        answerForm.setAnswer("muc#roomconfig_roomname", ChatUtils.escapeXml(subject));
        // This field takes a list of values, so the single choice is wrapped in a one-element
        // list.
        answerForm.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"));
        answerForm.setAnswer("muc#roomconfig_publicroom", false);
        answerForm.setAnswer("muc#roomconfig_changesubject", true);
        answerForm.setAnswer("muc#roomconfig_moderatedroom", false);
        answerForm.setAnswer("muc#roomconfig_membersonly", true);
        answerForm.setAnswer("muc#roomconfig_historylength", 200);
        muc.sendConfigurationForm(answerForm);

        // Set room subject
        muc.changeSubject(ChatUtils.escapeXml(subject));
        return muc;
    }
}
