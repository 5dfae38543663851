/*
 * Marks one chat message delivered in the background, where success means at least one row was
 * updated. It then logs the outcome and always posts an UpdateChat event.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.UpdateChat;

public final class UpdateChatTask extends EventAsyncTask
{
	private final String messageId;

	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return markDelivered();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverUpdate((Boolean) result);
	}
	
	public UpdateChatTask(String id)
	{
		this.messageId = id;
	}
	
	private Boolean markDelivered()
	{
		try
		{
			return MessageStore.markDelivered(MainApplication.getInstance(), messageId) > 0;
		}
		catch(Exception e)
		{
			// A store exception is reported as false, but the event below is still posted.
			return false;
		}
	}
	
	private void deliverUpdate(Boolean result)
	{
		super.onPostExecute(result);
		
		Logger.logInfo(this, "Result: %b", result);
		
		EventBus.getInstance().post(new UpdateChat().from(this));
	}
}
