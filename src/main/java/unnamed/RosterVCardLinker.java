package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Sets each room message's attachment from the map, keyed by its message id, and then empties
 * the caller's map.
 */
public final class RosterVCardLinker {


    public final ArrayList<ChatMessage2> messages;
    public final HashMap<String, ChatAttachment> entries;



    public RosterVCardLinker(HashMap<String, ChatAttachment> entryMap,
                      ArrayList<ChatMessage2> messageList) {

        this.entries = entryMap;
        this.messages = messageList;
    }



    private ArrayList<ChatMessage2> linkAttachments() {

        if (ValueChecks.hasListItems(messages) && ValueChecks.hasMapEntries(entries)) {

            Set<String> keys = entries.keySet();

            if (keys.size() > 0) {

                for (int i=0; i<messages.size(); i++) {

                    ChatMessage2 roomMessage = messages.get(i);

                    if (roomMessage != null && ValueChecks.hasText(roomMessage.messageId)) {

                        ChatAttachment attachmentItem = entries.get(roomMessage.messageId);
                        // A message with no entry gets null, so an attachment it already had is
                        // replaced.
                        roomMessage.attachment = attachmentItem;

                    }

                }

            }

            // clearing the key set also empties the map
            keys.clear();
            entries.clear();

        }

        return messages;
    }


}
