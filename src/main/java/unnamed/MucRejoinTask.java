/*
 * Rejoins, over the current XMPP connection and on a background thread, every stored group that
 * has both a room JID and a description. Each room is seeded with its cached members, placed in
 * the room cache, joined with history since the last stored message, and refreshed from the
 * server's room info. A changed subject is written back, recorded as an event and sets
 * rejoinNeeded, which makes the post-execute step post message-overview and group-chat refreshes.
 * The rejoin result event is posted every time.
 */
package unnamed;

import android.text.format.DateUtils;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.event.UpdateGroupChat;
import com.bribevik.xmpp.events.XmppResultMucRejoinEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.vtr.softphone.R;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public final class MucRejoinTask extends EventAsyncTask<Object, Void, Boolean> {
    /**
     * Set in the background step and read in onPostExecute; it becomes true once any room's
     * subject differs from its stored description.
     */
    private boolean rejoinNeeded = false;

    @Override public final void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (rejoinNeeded) {
            EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
            EventBus.getInstance().post(new UpdateGroupChat().from(this));
        }

        EventBus.getInstance().post(new XmppResultMucRejoinEvent().from(this));
    }

    @Override protected final Boolean doInBackground(Object... params)
    {
        MainApplication mainApp = MainApplication.getInstance();
        if (mainApp != null) {
            ArrayList<TimedEntry> rooms = RoomDatabase.listGroups(mainApp);
            HashMap<String, Long> messageDates = GroupMessageStore.getLastMessageDates(mainApp);

            for (TimedEntry it : rooms) {
                if (it != null && ValueChecks.hasText(it.roomJid) && ValueChecks.hasText(it.description)) {
                    // Each room has its own try block, so a failed join or info query skips only
                    // that room.
                    try {
                        MultiUserChat muc = MultiUserChatManager.getInstanceFor(PresenceManager.getInstance().connection).getMultiUserChat(JidCreate.entityBareFrom(it.roomJid));
                        if (muc != null) {
                            final MucRoom room = new MucRoom(muc);
                            HashMap<String, RoomOccupant> members = GroupMemberStore.getMembersByRoom(mainApp, it.roomJid);

                            // Load last cached members
                            if (ValueChecks.hasMapEntries(members)) {
                                room.occupants.clear();
                                // Stored members are copied in before joining, and presences that
                                // arrive after the join are merged into this same cached room.
                                room.occupants.putAll(members);
                                room.dirty = true;
                            }

                            // Add room to cache and join it
                            ContactRoomCache.getInstance().putEntry(it.roomJid, room);
                            // History starts at the room's last stored message time; a missing or
                            // non-positive date falls back to 14 days before now, which is
                            // 1,209,600,000 ms earlier.
                            long history = messageDates.containsKey(it.roomJid) && messageDates.get(it.roomJid) > 0 ? messageDates.get(it.roomJid) : System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 14L);

                            // The room nick is the configured XMPP username, the same value
                            // MucPresenceTask compares against to recognize its own presence.
                            final MucEnterConfiguration.Builder builder = muc.getEnterConfigurationBuilder(Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)));
                            builder.withPassword(null);
                            builder.timeoutAfter(SmackConfiguration.getDefaultReplyTimeout());
                            builder.requestHistorySince(new java.util.Date(history));

                            muc.join(builder.build());

                            RoomInfo info = MultiUserChatManager.getInstanceFor(PresenceManager.getInstance().connection).getRoomInfo(JidCreate.entityBareFrom(it.roomJid));
                            room.applyRoomInfo(info);

                            // Both texts must be non-empty to be compared, so an empty subject
                            // never overwrites a stored description.
                            if (ValueChecks.hasText(room.subject) && ValueChecks.hasText(it.description) && !ValueChecks.textEquals(room.subject, it.description)) {
                                rejoinNeeded = true;
                                RoomDatabase.updateDescription(mainApp, it.roomJid, room.subject);
                                GroupMessageStore.insertDescriptionChangeEvent(mainApp, it.roomJid, room.subject);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The result is true even when the application is missing or rooms fail; changes are
        // signalled only through the events driven by rejoinNeeded.
        return Boolean.TRUE;
    }
}
