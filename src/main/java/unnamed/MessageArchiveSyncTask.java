/*
 * Fetches archived messages from the server's message archive for one time window and posts them
 * in an XmppResultMessageArchiveSyncEvent. The window runs up to now, from one second after the
 * last acknowledged message, or from two weeks ago when no such time is stored. Pages of ten are
 * requested until the query reports completion, and all of them are gathered into one list. Null
 * is posted when the archive is unavailable or the query fails.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.xmpp.events.XmppResultMessageArchiveSyncEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;

/**
 * Async task to synch message archive (XEP-0313, Message Archive Management).
 */
final public class MessageArchiveSyncTask extends EventAsyncTask<Void, Void, List<Forwarded>>
{
	private final static int PAGE_SIZE = 10;

	@Override
	protected final List<Forwarded> doInBackground(Void... params)
	{
		return queryArchive();
	}

	@Override
	public final void onPostExecute(List<Forwarded> result)
	{
		super.onPostExecute(result);
		EventBus.getDefault().post(new XmppResultMessageArchiveSyncEvent(result).from(this));
	}

	/**
	 * Query the message archive.
	 *
	 * @return A list of Forwarded objects containing the messages, or null.
	 */
	private List<Forwarded> queryArchive()
	{
		try
		{
			long lastMessageTimestamp = MessageStore.getLastAcknowledgedTime(MainApplication.getInstance());
			lastMessageTimestamp += 1000; // Add 1 second to get after last message time.

			Calendar utcNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			utcNow.setTimeInMillis(System.currentTimeMillis());

			Calendar utcLastTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			utcLastTime.setTimeInMillis(lastMessageTimestamp);

			Calendar utcTwoWeeksAgo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// 14 days is 1,209,600,000 ms, which still fits in an int.
			utcTwoWeeksAgo.setTimeInMillis(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 14);

			// A stored time of 0 becomes 1000 after the added second, which is not above 1000, so
			// the two-week window is used.
			Date since = (lastMessageTimestamp > 1000) ? utcLastTime.getTime() : utcTwoWeeksAgo.getTime();
			Date before = utcNow.getTime();

			PresenceManager presenceManager = PresenceManager.getInstance();

			MamManager manager = null;
			// The archive manager is only requested on a connected and authenticated connection.
			if (presenceManager.isConnected() && presenceManager.isAuthenticated())
			{
				manager = MamManager.getInstanceFor(presenceManager.connection);
			}

			if (manager != null && manager.isSupported())
			{
				MamManager.MamQuery mamQuery = manager.queryArchive(MamManager.MamQueryArgs.builder()
					.setResultPageSizeTo(PAGE_SIZE)
					.limitResultsSince(since)
					.limitResultsBefore(before)
					.build());

				// First Page.
				List<Forwarded> forwarded = new ArrayList<>(mamQuery.getPage().getForwarded());

				// Subsequent Pages.
				while (!mamQuery.isComplete())
				{
					// Each call loads the next page into getPage, and its items are appended to
					// the list.
					mamQuery.pageNext(PAGE_SIZE);
					forwarded.addAll(mamQuery.getPage().getForwarded());
				}
				return forwarded;
			}
			else
			{
				Logger.logError(this, "XEP-0313 Message Archive Management NOT SUPPORTED!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
