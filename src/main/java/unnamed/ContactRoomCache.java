/*
 * Keeps one process-wide cache of chat rooms keyed by room JID, alongside a list of hosted rooms
 * used for searching. The single instance is created lazily through a check, lock and recheck in
 * getInstance. clear() drops that instance and empties both collections, so any reference still
 * held to the old object sees empty data while the next getInstance builds a new one. importVCards
 * turns each vCard into a ContactProfile and copies its display name into the status text of the
 * matching occupant in every cached room. searchRooms filters the hosted-room list by a name
 * prefix or by a word prefix.
 */
package unnamed;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class ContactRoomCache {
    private static ContactRoomCache instance = null;
    /**
     * Maps a room JID to its MucRoom; as a ConcurrentHashMap it rejects null keys and values, so
     * putEntry with either one null throws NullPointerException.
     */
    private final ConcurrentHashMap<String, MucRoom> entries;

    /**
     * Filled by setRooms and read by searchRooms; getRooms hands out this same list, not a copy.
     */
    public final List<HostedRoom> rooms;

    private ContactRoomCache() {
        this.entries = new ConcurrentHashMap<>();
        this.rooms = new ArrayList<>();
    }

    public static ContactRoomCache getInstance() {
        if (instance == null)
            synchronized (ContactRoomCache.class) {
                if (instance == null)
                    instance = new ContactRoomCache();
            }

        return instance;
    }

    public final void clear() {
        instance = null;
        entries.clear();
        rooms.clear();
    }

    public final MucRoom getEntry(String roomJid) {
        if (ValueChecks.hasText(roomJid))
            return entries.get(roomJid);

        return null;
    }

    public final String getSubject(String roomJid) {
        // containsEntry confirms the entry exists and is non-null before its subject is read.
        if (ValueChecks.hasText(roomJid) && containsEntry(roomJid))
            return entries.get(roomJid).subject;

        return null;
    }

    /**
     * Returns the key of the first room whose subject matches; ConcurrentHashMap iteration order
     * is unspecified, so with duplicate subjects any one of them may be returned.
     */
    private String findJidBySubject(String name) {
        for (Map.Entry<String, MucRoom> entry : entries.entrySet()) {
            MucRoom item = entry.getValue();
            if (item != null && ValueChecks.textEquals(item.subject, name))
                return entry.getKey();
        }

        return null;
    }

    private List<MucRoom> listEntries() {
        return new ArrayList<>(entries.values());
    }

    public final void putEntry(String jid, MucRoom room) {
        entries.put(jid, room);
    }

    public final void removeEntry(String roomJid) {
        entries.remove(roomJid);
    }

    public final boolean containsEntry(String roomJid) {
        return (ValueChecks.hasText(roomJid) && entries.containsKey(roomJid) && entries.get(roomJid) != null);
    }

    /**
     * For every cached room, looks up the occupant by the profile's JID and writes the profile
     * status into it, then stores it again under its full JID.
     */
    private void applyVCardUpdate(ContactProfile vCard) {
        for (String jid : ((AbstractMap<String, MucRoom>) entries).keySet()) {
            MucRoom item = entries.get(jid);
            if (vCard != null && ValueChecks.hasText(vCard.jid) && ValueChecks.hasText(vCard.status)) {
                RoomOccupant occupant = item.getOccupant(vCard.jid);
                if (occupant != null) {
                    occupant.statusText = vCard.status;
                    item.occupants.put(occupant.fullJid, occupant);
                }
            }
        }
    }

    /**
     * Scans the room's occupants linearly and returns the full JID of the first one whose nickname
     * matches, or null.
     */
    private String findOccupantJid(String roomJid, String roomNickname) {
        if (ValueChecks.hasText(roomJid) && ValueChecks.hasText(roomNickname)) {
            MucRoom item = getEntry(roomJid);
            if (item != null) {
                RoomOccupant occupant = null;
                if (ValueChecks.hasText(roomNickname)) {
                    for (String fullJid : item.occupants.keySet()) {
                        RoomOccupant occ = item.occupants.get(fullJid);
                        if (occ != null && ValueChecks.textEquals(occ.nickname, roomNickname)) {
                            occupant = occ;
                            break;
                        }
                    }
                }

                if (occupant != null)
                    return occupant.fullJid;
            }
        }

        return null;
    }

    public final void importVCards(Context context, ArrayList<VCard> vCards) {
        for (VCard vcStorage : vCards) {
            ContactProfile vCard = new ContactProfile();
            vCard.groups = VCardDisplayName.getPhoneNumbers(vcStorage);
            vCard.reason = VCardDisplayName.getEmail(vcStorage);
            // The stored JID is reduced to its bare form, while the nickname below is taken from
            // the unreduced JID.
            vCard.jid = JidUtils.getBareJid(VCardDisplayName.getJid(vcStorage));

            String jid = VCardDisplayName.getJid(vcStorage);
            String nickname = null;
            if (ValueChecks.hasText(jid)) {
                // Resource part after "/" if present, otherwise the whole JID
                nickname = jid;
                if (jid.contains("/")) {
                    // For example, "room@host/alice" yields "alice" and "a@b/c/d" yields "c";
                    // "a@b/" splits to a single element because trailing empty strings are
                    // dropped, so the nickname stays "a@b/".
                    String[] split = jid.split("/");
                    if (ValueChecks.hasArrayItems(split) && split.length > 1 && ValueChecks.hasText(split[1]))
                        nickname = split[1];
                }
            }

            vCard.nickname = nickname;
            vCard.status = VCardDisplayName.getInstance().getDisplayName(context, vcStorage);

            // Same occupant update as applyVCardUpdate, applied across all rooms for each imported
            // vCard.
            for (String jid2 : ((AbstractMap<String, MucRoom>) entries).keySet()) {
                MucRoom item = entries.get(jid2);
                if (ValueChecks.hasText(vCard.jid) && ValueChecks.hasText(vCard.status)) {
                    RoomOccupant occupant = item.getOccupant(vCard.jid);
                    if (occupant != null) {
                        occupant.statusText = vCard.status;
                        item.occupants.put(occupant.fullJid, occupant);
                    }
                }
            }
        }
    }

    private void setRooms(List<HostedRoom> rooms) {
        // Clearing first means a null or empty argument leaves the list empty.
        this.rooms.clear();
        if (ValueChecks.hasListItems(rooms))
            this.rooms.addAll(rooms);
    }

    private List<HostedRoom> getRooms() {
        return rooms;
    }

    private List<HostedRoom> searchRooms(String text) {
        // An empty query returns the live list itself rather than a copy.
        if (ValueChecks.isEmptyText(text))
            return this.rooms;

        List<HostedRoom> list = new ArrayList<>();
        for (HostedRoom room : rooms) {
            if (room != null) {
                // Case-insensitive name prefix match, which also requires the room to have a JID.
                // Otherwise each space-separated word is tried, so "ch" matches "Java Chat"
                // through "chat"; a room without a JID can still match through this word check.
                if (ValueChecks.hasText(room.getJid()) && ValueChecks.hasText(room.getName()) && room.getName().toLowerCase().startsWith(text.toLowerCase()))
                    list.add(room);
                else if (ValueChecks.hasText(room.getName())) {
                    String[] split = room.getName().toLowerCase().split(" ");
                    for (String part : split) {
                        if (part.startsWith(text.toLowerCase())) {
                            list.add(room);
                            // Stops after the first matching word so a room is added at most once.
                            break;
                        }
                    }
                }
            }
        }

        return list;
    }
}
