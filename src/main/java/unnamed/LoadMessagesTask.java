/*
 * Loads one page of a group room's messages in the background and links stored attachments to them
 * by message id. The caller's Handler gets a load-ok message with the list, or a load-failed
 * message when no list came back. Unlike the direct-chat loader, it neither marks anything read
 * nor queries the overview again.
 */
package unnamed;

import android.os.Handler;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class LoadMessagesTask extends EventAsyncTask
{
	
	private final Handler handler;
	/**
	 * Room identifier passed to GroupMessageStore, taken from the constructor's data argument.
	 */
	private final String number;
	private final long since;
	private final int limit;
	

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return loadMessages();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverMessages((ArrayList<ChatMessage2>) result);
	}
	
	public LoadMessagesTask(Handler handler, String data)
	{
		this(handler, data, System.currentTimeMillis());
	}
	
	public LoadMessagesTask(Handler handler, String data, long since)
	{
		this.number = data;
		this.handler = handler;
		this.since = since;
		// Each load asks for at most 30 messages. The shorter constructor uses the current time
		// for since.
		this.limit = 30;
	}
	
	private ArrayList<ChatMessage2> loadMessages()
	{
		try
		{
			MainApplication me = MainApplication.getInstance();
			
			if(me != null)
			{
				ArrayList<ChatMessage2> entries = GroupMessageStore.getRoomMessages(me, number, since, limit);
				HashMap<String, ChatAttachment> attachments = AttachmentStore.getAttachments(me);
				
				// A null or empty page returns null and produces MESSAGES_LOAD_NOK.
				if(ValueChecks.hasListItems(entries))
				{
					if(ValueChecks.hasMapEntries(attachments))
					{
						RosterVCardLinker linker = new RosterVCardLinker(attachments, entries);
						
						if(ValueChecks.hasListItems(linker.messages) && ValueChecks.hasMapEntries(linker.entries))
						{
							Set<String> keys = linker.entries.keySet();
							
							if(keys.size() > 0)
							{
								for(int i = 0; i < linker.messages.size(); i ++)
								{
									ChatMessage2 item = linker.messages.get(i);
									
									if(item != null && ValueChecks.hasText(item.messageId))
									{
										// Messages whose id has no entry get null, which replaces
										// any earlier attachment.
										item.attachment = linker.entries.get(item.messageId);
									}
								}
							}
							
							// Releases the id lookup once it has been applied. With a standard
							// Map, clearing the key set view already empties the map.
							keys.clear();
							linker.entries.clear();
						}
						
						// The linker's list is returned even if the check above failed.
						return linker.messages;

					}
					else
					{
						return entries;
					}
				}
			}
		}
		catch(Exception ex)
		{
			Logger.logErrorThrowable(this, ex);
		}
		
		return null;
	}
	
	private void deliverMessages(ArrayList<ChatMessage2> messages)
	{
		super.onPostExecute(messages);
		
		if(messages != null)
		{
			handler.sendMessage(handler.obtainMessage(UiEvent.MESSAGES_LOAD_OK.ordinal(), messages));
		}
		else
		{
			handler.sendMessage(handler.obtainMessage(UiEvent.MESSAGES_LOAD_NOK.ordinal()));
		}
	}
}
