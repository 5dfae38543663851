/*
 * Marks a conversation's messages read in the background, through the room store for group chats
 * or the direct store otherwise. It then always posts a request to reload the message overview.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;

public final class DeleteMessagesTask extends EventAsyncTask
{
	
	private final String peerUri;
	private final boolean isGroup;
	
	
	public DeleteMessagesTask(String peerUri, boolean isGroup)
	{
		this.peerUri = peerUri;
		this.isGroup = isGroup;
	}

	@Override
	protected Object doInBackground(Object... arg0)
	{
		MainApplication me = MainApplication.getInstance();
		
		if(me != null)
		{
			if(isGroup)
			{
				GroupMessageStore.markRoomRead(me, peerUri);
			}
			else
			{
				MessageStore.markMessagesRead(me, peerUri);
			}
		}				

		// The result is FALSE on every path, and the overview post in delivery does not depend on
		// it.
		return Boolean.FALSE;
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverDeleteResult((Boolean) result);
	}
	
	private void deliverDeleteResult(Boolean success)
	{
		super.onPostExecute(success);

		EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
	}
	
}
