package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.UpdateChat;

public final class UpdateChatTask extends EventAsyncTask
{
	private final String chatId;

	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return updateChat();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverUpdate((Boolean) result);
	}
	
	public UpdateChatTask(String id)
	{
		this.chatId = id;
	}
	
	private Boolean updateChat()
	{
		try
		{
			// Success means at least one row was changed; exceptions give false.
			return MessageStore.markDelivered(MainApplication.getInstance(), chatId) > 0;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	private void deliverUpdate(Boolean result)
	{
		super.onPostExecute(result);
		
		Logger.logInfo(this, "Result: %b", result);
		
		// Posted whatever the result; the result is only logged.
		EventBus.getInstance().post(new UpdateChat().from(this));
	}
}
