package unnamed;

import com.bribevik.xmpp.events.XmppQueryPublicRoomsEvent;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Lists rooms hosted on the configured MUC service, sorts them by name and fills the shared room
 * cache.
 */
public final class QueryPublicRoomsTask extends EventAsyncTask<Void, Void, List<HostedRoom>> {

	//================
	// EventAsyncTask
	//================


	public QueryPublicRoomsTask() {
		super();
	}

	@Override
	public final List<HostedRoom> doInBackground(final Void... params) {
		return fetchHostedRooms();
	}

	@Override
	public final void onPostExecute(final List<HostedRoom> rooms) {
		super.onPostExecute(rooms);

		// Proceed
		final boolean result = ValueChecks.hasListItems(rooms);
		// Null or empty results leave the existing cache unchanged but still post the event with
		// false.
		if (result) {

			// Sort rooms by name
			Collections.sort(rooms, new Comparators.RoomNameComparator());

			// Put all rooms into cache
			final ContactRoomCache roomCache = ContactRoomCache.getInstance();
			// The cache is replaced, not merged, so rooms no longer hosted drop out.
			roomCache.rooms.clear();
			if (ValueChecks.hasListItems(rooms)) {
				roomCache.rooms.addAll(rooms);
			}
		}

		// Trigger event
		EventBus.getInstance().post(new XmppQueryPublicRoomsEvent(result));
	}


	/**
	 * Discover all rooms hosted on the configured MUC service.
	 *
	 * @return
	 *     A list of hosted rooms on the configured MUC service, or null on failure.
	 */
	private static List<HostedRoom> fetchHostedRooms() {
		try {
			return MultiUserChatManager.getInstanceFor(PresenceManager.getInstance().connection).getHostedRooms(
                JidCreate.domainBareFrom(AppConfig.getInstance().getMucServer())
            );
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		// Null tells onPostExecute that the lookup failed.
		return null;
	}


	private void notifyRoomsLoaded(final List<HostedRoom> rooms) {
		super.onPostExecute(rooms);

		// Proceed
		final boolean result = ValueChecks.hasListItems(rooms);
		if (result) {

			// Sort rooms by name
			Collections.sort(rooms, new Comparators.RoomNameComparator());

			// Put all rooms into cache
			final ContactRoomCache roomCache = ContactRoomCache.getInstance();
			roomCache.rooms.clear();
			if (ValueChecks.hasListItems(rooms)) {
				roomCache.rooms.addAll(rooms);
			}
		}

		// Trigger event
		EventBus.getInstance().post(new XmppQueryPublicRoomsEvent(result));
	}

}
