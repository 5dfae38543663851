/*
 * Asks the presence manager for a JID's last activity and posts it as an
 * XmppUpdateLastActivityEvent. The result is null when no value is known or the lookup fails.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppUpdateLastActivityEvent;

import org.jivesoftware.smackx.iqlast.packet.LastActivity;

final public class LastActivityTask extends EventAsyncTask<Void, Void, Long>
{
	final private String jid;

	@Override
	protected final Long doInBackground(Void... params)
	{
		return fetchLastActivity();
	}

	@Override
	public final void onPostExecute(Long result)
	{
		super.onPostExecute(result);
		EventBus.getDefault().post(new XmppUpdateLastActivityEvent(jid, result).from(this));
	}

	public LastActivityTask(String jid)
	{
		this.jid = jid;
	}

	private Long fetchLastActivity()
	{
		try
		{
			LastActivity lastActivity = PresenceManager.getInstance().getLastActivity(jid);

			if (lastActivity != null && lastActivity.lastActivity != -1)
			{
				// Turns idle seconds into an estimated time in epoch milliseconds: 120 seconds
				// idle gives now minus 120000. A value of -1 yields null.
				return (System.currentTimeMillis() - (lastActivity.lastActivity * 1000));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
