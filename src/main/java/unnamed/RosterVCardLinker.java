package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Sets each contact's attachment from the map, keyed by its jid, and then empties the caller's
 * map.
 */
public final class RosterVCardLinker {


    public final ArrayList<ChatMessage2> vcards;
    public final HashMap<String, ChatAttachment> entries;



    public RosterVCardLinker(HashMap<String, ChatAttachment> entryMap,
                      ArrayList<ChatMessage2> vCardList) {

        this.entries = entryMap;
        this.vcards = vCardList;
    }



    private ArrayList<ChatMessage2> linkVCards() {

        if (ValueChecks.hasListItems(vcards) && ValueChecks.hasMapEntries(entries)) {

            Set<String> keys = entries.keySet();

            if (keys.size() > 0) {

                for (int i=0; i<vcards.size(); i++) {

                    ChatMessage2 vCardItem = vcards.get(i);

                    if (vCardItem != null && ValueChecks.hasText(vCardItem.messageId)) {

                        ChatAttachment attachmentItem = entries.get(vCardItem.messageId);
                        // A jid with no entry gets null, so an attachment it already had is
                        // replaced.
                        vCardItem.attachment = attachmentItem;

                    }

                }

            }

            // clearing the key set also empties the map
            keys.clear();
            entries.clear();

        }

        return vcards;
    }


}
