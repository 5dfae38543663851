package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Sets each message's attachment from the map, keyed by message id, and then empties the caller's
 * map.
 */
public final class RosterItemLinker {


    public final ArrayList<ChatMessage> items;
    public final HashMap<String, ChatAttachment> entries;


    public RosterItemLinker(HashMap<String, ChatAttachment> entryMap,
                     ArrayList<ChatMessage> itemList) {

        this.entries = entryMap;
        this.items = itemList;
    }


    private ArrayList<ChatMessage> linkItems() {

        if (ValueChecks.hasListItems(items) && ValueChecks.hasMapEntries(entries)) {

            Set<String> keys = entries.keySet();

            if (keys.size() > 0) {

                for (int i=0; i<items.size(); i++) {

                    ChatMessage msgItem = items.get(i);

                    if (msgItem != null && ValueChecks.hasText(msgItem.messageId)) {

                        ChatAttachment attachmentItem = entries.get(msgItem.messageId);
                        // A message with no entry gets null, so an attachment it already had is
                        // replaced.
                        msgItem.attachment = attachmentItem;

                    }

                }

            }

            // clearing the key set also empties the map
            keys.clear();
            entries.clear();

        }

        return items;
    }


}
