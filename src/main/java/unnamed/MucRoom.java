/*
 * Tracks one multi-user chat room on top of a Smack MultiUserChat. It keeps a map of occupants
 * plus the room flags and subject copied from RoomInfo. Occupants enter through addOccupant or
 * replaceOccupants, both of which raise the dirty flag. The query methods read them back as online
 * names, member keys, joined members and the user's own entry, which is found by the account's
 * bare JID.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

@SuppressWarnings("unused")
public final class MucRoom extends ReflectiveToString
{
    // ATTRIBUTES
    public final MultiUserChat muc;
    /**
     * addOccupant keys each entry by the occupant's fullJid. getSelf and getOnlineDisplayNames
     * compare keys or fullJid values with the account's bare JID.
     */
    public final Map<String, RoomOccupant> occupants = new HashMap<>();
    public boolean membersOnly = false;
    public boolean moderated = false;
    public boolean nonAnonymous = false;
    public boolean passwordProtected = false;
    public String subject;
    /**
     * Raised whenever occupants are added or replaced; nothing in this class sets it back to
     * false.
     */
    public boolean dirty = false;

    // CONSTRUCTOR
    public MucRoom(MultiUserChat muc)
    {
        this.muc = muc;
    }

    private MultiUserChat getMuc()
    {
        return this.muc;
    }

    private boolean isDirty()
    {
        return this.dirty;
    }

    private Map<String, RoomOccupant> getOccupants()
    {
        return this.occupants;
    }

    private void replaceOccupants(Map<String, RoomOccupant> occupants)
    {
        // A map that hasMapEntries rejects leaves the current occupants and the dirty flag
        // untouched, so this method never empties the room.
        if (ValueChecks.hasMapEntries(occupants)) {
            this.occupants.clear();
            this.occupants.putAll(occupants);
            this.dirty = true;
        }
    }

    private void addOccupant(RoomOccupant occupant)
    {
        // Occupants without a fullJid are ignored; an existing entry with the same fullJid is
        // overwritten.
        if (occupant != null && ValueChecks.hasText(occupant.fullJid)) {
            this.occupants.put(occupant.fullJid, occupant);
            this.dirty = true;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public RoomOccupant getOccupant(String etag)
    {
        // An empty key and an unknown key both give null.
        if (!ValueChecks.hasText(etag) || !this.occupants.containsKey(etag)) {
            return null;
        }

        return this.occupants.get(etag);
    }

    private RoomOccupant findOccupantByNick(String nick)
    {
        if (ValueChecks.hasText(nick)) {
            // Linear scan in HashMap order; if two occupants share a nickname, which of them is
            // returned is unspecified.
            for (String key : this.occupants.keySet()) {
                RoomOccupant occupant = this.occupants.get(key);

                if (occupant != null) {
                    if (ValueChecks.textEquals(occupant.nickname, nick)) {
                        return occupant;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Apply occupant update to occupant specified by JID
     *
     * @param contact contact
     * @return <i>true</i> if occupant was changed
     */
    private boolean applyOccupantUpdate(ContactProfile contact)
    {
        if (contact == null || !ValueChecks.hasText(contact.jid) || !ValueChecks.hasText(contact.status)) {
            return false;
        }

        // contact.jid is used directly as the map key, so it must match the key the occupant was
        // stored under.
        RoomOccupant occupant = this.getOccupant(contact.jid);
        if (occupant == null) {
            return false;
        }

        // Unlike addOccupant, this update leaves the dirty flag unchanged.
        occupant.statusText = contact.status;
        this.occupants.put(occupant.fullJid, occupant);
        return true;
    }

    public ArrayList<String> getOnlineDisplayNames()
    {
        // Uses a set, so occupants with the same display status appear only once, and the returned
        // list has no defined order.
        HashSet<String> onlineOccupants = new HashSet<>();

        for (String key : this.occupants.keySet()) {
            RoomOccupant occupant = this.occupants.get(key);

            // Skips the account's own entry by comparing fullJid with its bare JID, then keeps
            // only occupants whose presence type is available.
            if (!ValueChecks.textEquals(occupant.fullJid, AppConfig.getInstance().getXmppBareJid())) {
                if (occupant.presenceType == Presence.Type.available) {
                    String statusText = occupant.getDisplayStatus();
                    onlineOccupants.add(statusText);
                }
            }
        }

        return new ArrayList<>(onlineOccupants);
    }

    /**
     * The keys of all occupants (the members' real JIDs), online or not.
     */
    public ArrayList<String> getMemberIds()
    {
        return new ArrayList<>(this.occupants.keySet());
    }

    public ArrayList<String> getJoinedMemberJids()
    {
        ArrayList<String> joinedMemberJids = new ArrayList<>();
        for (String key : this.occupants.keySet()) {
            RoomOccupant occupant = this.occupants.get(key);

            // Uses the isOnline flag rather than presenceType, so the result can differ from
            // getOnlineDisplayNames.
            if (occupant.isOnline) {
                joinedMemberJids.add(occupant.fullJid);
            }
        }

        return joinedMemberJids;
    }

    public void applyRoomInfo(RoomInfo roomInfo)
    {
        // A null RoomInfo leaves all flags and the subject as they were; otherwise
        // ChatUtils.getRoomName derives the subject.
        if (roomInfo != null) {
            this.membersOnly = roomInfo.isMembersOnly();
            this.moderated = roomInfo.isModerated();
            this.nonAnonymous = roomInfo.isNonanonymous();
            this.passwordProtected = roomInfo.isPasswordProtected();

            this.subject = ChatUtils.getRoomName(this, this.muc, roomInfo);
        }
    }

    public RoomOccupant getSelf()
    {
        // Returns null when no occupant is keyed by the account's bare JID.
        return this.getOccupant(AppConfig.getInstance().getXmppBareJid());
    }
}
