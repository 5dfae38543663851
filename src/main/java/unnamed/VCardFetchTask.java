/*
 * Fetches vCards for user JIDs on a background thread and stores the received names in group
 * members and the room cache. JIDs are reduced to bare form, and invalid or room JIDs are dropped
 * before the request. The result is true only when at least one vCard arrived, and a true result
 * makes the post-execute step post a vCard update event.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.xmpp.events.XmppUpdateVCardEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class VCardFetchTask extends EventAsyncTask<Object, Void, Boolean> {
    private final List<String> jids;

    public VCardFetchTask(String jid)
    {
        // Wrapped in an ArrayList because fetchVCards clears and refills this list in place, which
        // a singleton list would reject.
        this.jids = new ArrayList<>(Collections.singletonList(jid));
    }

    private VCardFetchTask(ArrayList<String> jids)
    {
        this.jids = jids;
    }

    @Override public final Boolean doInBackground(Object... params)
    {
        return fetchVCards();
    }

    @Override public final void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (result) {
            EventBus.getInstance().post(new XmppUpdateVCardEvent().from(this));
        }
    }

    private Boolean fetchVCards()
    {
        final MainApplication mainApp = MainApplication.getInstance();
        if (mainApp == null) {
            return false;
        }

        if (ValueChecks.hasListItems(jids)) {
            Logger.logError(this, "jids: " + jids);

            ArrayList<VCard> vcards = new ArrayList<>();
            ArrayList<String> jidsList = new ArrayList<>();

            // Each JID is reduced to its bare form, then kept only if it is valid and not a room
            // address.
            for (String itr : jids) {
                String tmpJid = JidUtils.getBareJid(itr);

                if (JidValidator.isValidJid(tmpJid)) {
                    if (!JidValidator.isRoomJid(tmpJid)) {
                        jidsList.add(tmpJid);
                    }
                }
            }

            // The field is refilled with the filtered list, so the request below uses only bare
            // user JIDs.
            jids.clear();
            jids.addAll(jidsList);

            Logger.logVerbose(this, "Getting VCards");

            if (ValueChecks.hasListItems(jids) && PresenceManager.getInstance() != null) {
                List<VCard> tempCards = PresenceManager.getInstance().getVCards(jids);
                if (ValueChecks.hasListItems(tempCards)) {
                    for (VCard card : tempCards) {
                        // Null entries in the reply are skipped, so only received cards count
                        // toward a true result.
                        if (card != null) {
                            vcards.add(card);
                            Logger.logVerbose(this, "Received VCard: %s", VCardDisplayName.getJid(card));
                        }
                    }
                }
            }

            if (ValueChecks.hasListItems(vcards)) {
                GroupMemberStore.updateDisplayNames(mainApp, vcards);
                ContactRoomCache.getInstance().importVCards(mainApp, vcards);
                return true;
            }
        }

        return false;
    }
}
