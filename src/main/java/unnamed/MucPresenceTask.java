/*
 * Turns one multi-user-chat presence into stored group-member state on a background thread and
 * publishes the result on the main thread. The presence's muc#user item supplies affiliation,
 * role, the occupant's real JID and nick. These fill the shared occupant field together with a
 * chosen display name. That state is compared with the stored member to add or update it and, for
 * members-only rooms, to record join or leave events. Whatever the background result, the
 * post-execute step may request a vCard, merges the occupant into the cached room and posts group
 * updates.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.UpdateGroupChat;
import com.bribevik.xmpp.events.XmppStartMucVCardQueryEvent;
import com.bribevik.xmpp.events.XmppUpdateGroupPresenceEvent;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCUser;

public final class MucPresenceTask extends EventAsyncTask<Object, Void, Boolean> {
    /**
     * Filled during the background step and read afterwards in onPostExecute; it keeps its
     * defaults if processing stops early.
     */
    private final RoomOccupant occupant = new RoomOccupant();
    private final Presence presence;

    public MucPresenceTask(Presence presence)
    {
        this.presence = presence;
    }

    @Override protected Boolean doInBackground(Object... params)
    {
        return processPresence();
    }

    @Override public void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (occupant != null) {
            // statusText starts as the nick, so it is empty only when neither a name nor a nick
            // was available, and a vCard query is then requested to obtain one.
            if (ValueChecks.isEmptyText(occupant.statusText)) {
                EventBus.getInstance().post(new XmppStartMucVCardQueryEvent(occupant.fullJid).from(this));
            }

            // Only a room already in the cache, keyed by the room's bare JID held in occupantId,
            // receives the occupant and the update events.
            if (ContactRoomCache.getInstance().containsEntry(occupant.occupantId)) {
                MucRoom room = ContactRoomCache.getInstance().getEntry(occupant.occupantId);

                if (occupant != null && ValueChecks.hasText(occupant.fullJid)) {
                    room.occupants.put(occupant.fullJid, occupant);
                    room.dirty = true;
                }

                EventBus.getInstance().post(new XmppUpdateGroupPresenceEvent(occupant).from(this));
                EventBus.getInstance().post(new UpdateGroupChat().from(this));
            }
        }
    }

    private Boolean processPresence()
    {
        try {
            final MainApplication mainApp = MainApplication.getInstance();
            if (mainApp == null) {
                Logger.logError(this, "Cancel because Context is null!");
                return false;
            }

            // The sender's bare JID is the room address, and its resource is the occupant's nick
            // in the room.
            final String groupJid = JidUtils.getBareJid(StringUtils.maybeToString(presence.getFrom()));
            // Reads the x element in the muc#user namespace, which carries the occupant item.
            final MUCUser mucUser = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
            final MUCAffiliation affiliation = mucUser.getItem().getAffiliation();
            final MUCRole role = mucUser.getItem().getRole();
            // The occupant's real JID, reduced to bare form so it matches stored members and
            // contacts.
            final String fullJid = JidUtils.getBareJid(StringUtils.maybeToString(mucUser.getItem().getJid()));
            // The room nick is the presence's resource; the item names it only on a nick change.
            final String nick = StringUtils.maybeToString(mucUser.getItem().getNick() != null
                    ? mucUser.getItem().getNick() : presence.getFrom().getResourceOrNull());

            // Without a real JID the member cannot be stored. A nick equal to the configured XMPP
            // username means our own presence, any other nick is logged as an error, and both
            // cases return false.
            if (ValueChecks.isEmptyText(fullJid)) {
                if (ValueChecks.textEquals(nick, AppConfig.getInstance().getStringById(R.string.xmpp_username))) {
                    // This is my own presence, nothing to do
                    Logger.logVerbose(this, "Own presence in room %s with nick %s changed, nothing to do!", groupJid, mucUser.getItem().getNick());
                }
                else {
                    Logger.logError(this, "User with nick %s in room %s is missing jid!", mucUser.getItem().getNick(), groupJid);
                }

                return false;
            }

            // Find stored group member with jid from repository
            final RoomOccupant old_entry = GroupMemberStore.getMember(mainApp, groupJid, fullJid);
            // Find Contact by jid
            final ContactRecord contact = ContactStore.getInstance().findContactBySipUri(fullJid);
            // Find Display Name by jid from repository
            final String displayName = JidStore.getDisplayName(mainApp, fullJid);

            occupant.occupantId = groupJid;
            occupant.nickname = nick;
            // The nick is the fallback display name, replaced below when a better name is found.
            occupant.statusText = nick;
            occupant.fullJid = fullJid;
            occupant.presenceType = presence.getType();
            // Membership comes from affiliation rather than from presence type: any affiliation
            // other than none, for example member or owner, counts as online, and none marks the
            // occupant as outside the group.
            occupant.isOnline = affiliation != MUCAffiliation.none;
            occupant.affiliation = affiliation;
            occupant.role = role;

            // Display name priority in group: 1) Contact name, 2) stored member name, 3) Display name in repository, 4) Nick
            if (contact != null && ValueChecks.hasText(contact.getDisplayName())) {
                occupant.statusText = contact.getDisplayName();
            }
            else if (old_entry != null && ValueChecks.hasText(old_entry.statusText)) {
                // The stored entry's display status is used here, not its raw statusText.
                occupant.statusText = old_entry.getDisplayStatus();
            }
            else if (ValueChecks.hasText(displayName)) {
                occupant.statusText = displayName;
            }

            final MucRoom room = ContactRoomCache.getInstance().getEntry(occupant.occupantId);
            // Join and leave messages are written only for cached rooms marked members-only.
            boolean hasMembersOnly = room != null && room.membersOnly;

            // Six cases follow from the new state and the stored entry. A new online member is
            // added. Online to online changes nothing. Offline to online updates the member and
            // records a join, and online to offline updates it and records a leave. An offline
            // presence with no stored entry, or one that was already offline, is only logged.
            if (occupant.isOnline) {
                if (old_entry == null) {
                    Logger.logDebug(this, "User %s has joined group %s", fullJid, groupJid);
                    GroupMemberStore.addMember(mainApp, occupant);
                    if (hasMembersOnly) GroupMessageStore.insertJoinEvent(mainApp, occupant);
                }
                else if (old_entry.isOnline) {
                    Logger.logDebug(this, "User %s no change, still member of group %s", fullJid, groupJid);
                }
                else {
                    Logger.logDebug(this, "User %s has re-joined group %s", fullJid, groupJid);
                    GroupMemberStore.updateMember(mainApp, occupant);
                    if (hasMembersOnly) GroupMessageStore.insertJoinEvent(mainApp, occupant);
                }
            }
            else {
                if (old_entry == null) {
                    if (hasMembersOnly) {
                        Logger.logError(this, "User %s error for group %s", fullJid, groupJid);
                    }
                    else {
                        Logger.logDebug(this, "User %s presence received for public group %s", fullJid, groupJid);
                    }
                }
                else if (old_entry.isOnline) {
                    Logger.logDebug(this, "User %s has left group %s", fullJid, groupJid);
                    GroupMemberStore.updateMember(mainApp, occupant);
                    if (hasMembersOnly) GroupMessageStore.insertLeaveEvent(mainApp, occupant);
                }
                else {
                    Logger.logDebug(this, "User %s no change, still outside group %s", fullJid, groupJid);
                }
            }

            return true;
        }
        catch (Exception e) {
            // Any exception while reading the stanza or writing the stores is printed, and the
            // task reports false.
            e.printStackTrace();
        }

        return false;
    }
}
