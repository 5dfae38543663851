/*
 * Stores one or more chat messages in the database on a background thread and posts an
 * XmppResultMessageSaveEvent carrying the success flag and the same message list. saveMessages
 * inserts each message in order. A single message is inserted with notification, while a batch
 * suppresses per-message notification and posts one message-overview query at the end if every
 * insert succeeded.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.xmpp.events.XmppResultMessageSaveEvent;

import java.util.ArrayList;
import java.util.List;

public final class SaveMessagesTask extends EventAsyncTask {

    /**
     * The list passed to the second constructor is kept as given, not copied, and is the same list
     * sent out in the result event.
     */
    private final List<ChatMessage3> messages;

    @Override
    protected Object doInBackground(Object[] objects) {
        return saveMessages();
    }

    @Override
    public void onPostExecute(Object result) {
        Boolean b = (Boolean) result;
        super.onPostExecute(b);
        if (!b) {
            Logger.logError(this, "Saving message into database failed!");
        }
        EventBus.getInstance().post(new XmppResultMessageSaveEvent(b, messages).from(this));
    }

    public SaveMessagesTask(ChatMessage3 message) {
        messages = new ArrayList<>();
        messages.add(message);
    }

    public SaveMessagesTask(List<ChatMessage3> messages) {
        this.messages = messages;
    }

    private Boolean saveMessages() {
        try {
            MainApplication application = MainApplication.getInstance();
            if (application != null) {
                // E.g. three messages are each inserted with notify false, followed by one
                // overview query; a single message notifies by itself.
                final boolean bulk = messages.size() > 1;
                boolean success = true;
                // stop saving once one message fails
                for (ChatMessage3 message : messages) {
                    // Because of the short-circuit, with messages A, B and C where B fails, C is
                    // never passed to insertMessageAndNotify and the result stays false.
                    success = success && MessageManager.insertMessageAndNotify(
                            application, message, !bulk);
                }
                if (bulk && success) {
                    MessageManager.postMessageOverviewQuery(application);
                }
                // An empty list returns true without touching the database, because success starts
                // true and the loop never runs.
                return success;
            }
        } catch (Exception e) {
            Logger.logDebugThrowable(this, e);
        }
        return false;
    }

    private void finishSave(Boolean b) {
        super.onPostExecute(b);
        if (!b) {
            Logger.logError(this, "Saving message into database failed!");
        }
        EventBus.getInstance().post(new XmppResultMessageSaveEvent(b, messages).from(this));
    }
}
