/*
 * Static helpers that post UI refresh events on the default EventBus, each tagged with its source
 * through from(). Plain variants refresh a whole list, while the "For" variants carry a remoteJid
 * to narrow the update to one contact or chat. The register and unregister helpers check the
 * current state first, so repeated calls do nothing.
 */
package unnamed;

import com.bribevik.sip.event.UpdateChat;
import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.sip.event.UpdateGroupChat;
import com.bribevik.sip.event.UpdateLog;
import com.bribevik.sip.event.UpdateMessageOverview;

public final class EventBroadcaster {

	/*------------------------------------------ Post Message Updates --------------------------------------------*/

	public static void postChatUpdates(Object source) {
		//post particular messages updates (single chat)
		EventBus.getDefault().post(new UpdateChat().from(source));

		//post particular messages updates (group chat)
		EventBus.getDefault().post(new UpdateGroupChat().from(source));
	}

	/**
	 * Posts contacts, then log, then message overview; chat updates are not included.
	 */
	public static void postAllUpdates(Object source) {
		postContactsUpdate(source);
		postLogUpdate(source);
		postMessageOverviewUpdate(source);
	}

	/*------------------------------------------ Post Contact Updates --------------------------------------------*/

	public static void postContactsUpdate(Object source) {
		//post all contact updates
		EventBus.getDefault().post(new UpdateContacts().from(source));
	}

	/**
	 * The remoteJid limits the update to one contact.
	 */
	public static void postContactsUpdateFor(Object source, String remoteJid) {
		//post particular contact
		EventBus.getDefault().post(new UpdateContacts(remoteJid).from(source));
	}

	/*------------------------------------------ Post Messages Overview Updates --------------------------------------------*/

	public static void postMessageOverviewUpdate(Object source) {
		// post all messages overview updates
		EventBus.getDefault().post(new UpdateMessageOverview().from(source));
	}

	/**
	 * Narrows the overview update to a single chat by its remoteJid.
	 */
	public static void postMessageOverviewUpdateFor(Object source, String remoteJid) {
		//post particular messages overview updates (single chat)
		EventBus.getDefault().post(new UpdateMessageOverview(remoteJid).from(source));
	}

	/*------------------------------------------ Post Call Log Updates --------------------------------------------*/

	public static void postLogUpdate(Object source) {
		EventBus.getDefault().post(new UpdateLog().from(source));
	}

	public static void postLogUpdateFor(Object source, String remoteJid) {
		EventBus.getDefault().post(new UpdateLog(remoteJid).from(source));
	}

	/*------------------------------------------ Combined Message Updates --------------------------------------------*/

	private static void postMessageAndChatUpdates(Object source) {
		// The overview update is posted before the single and group chat updates.
		postMessageOverviewUpdate(source);
		postChatUpdates(source);
	}

	public static void registerIfNeeded(Object receiver) {
		// Checking first keeps a receiver from being registered twice.
		if (!EventBus.getDefault().isRegistered(receiver)) {
			EventBus.getDefault().register(receiver, false, 0);
		}
	}

	public static void unregisterIfNeeded(Object receiver) {
		// Unregisters only a registered receiver, so calling it twice is harmless.
		if (EventBus.getDefault().isRegistered(receiver)) {
			EventBus.getDefault().unregister(receiver);
		}
	}
}
