/*
 * Loads one page of a direct conversation in the background, marks that conversation read, and
 * matches stored attachments to messages by message id. The caller's Handler gets a load-ok
 * message with the list, or a load-failed message when no list came back. After a successful load
 * the message overview is also queried again.
 */
package unnamed;

import android.os.Handler;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class LoadChatMessagesTask extends EventAsyncTask
{
	
	private final Handler handler;
	private final String peerAddress;
	/**
	 * Time passed to the store together with limit. The two-argument constructor uses the moment
	 * of construction.
	 */
	private final long since;
	private final int limit;
	

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return loadChatMessages();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverChatMessages((ArrayList<ChatMessage>) result);
	}
	
	public LoadChatMessagesTask(Handler handler, String peerAddress)
	{
		this(handler, peerAddress, System.currentTimeMillis());
	}
	
	public LoadChatMessagesTask(Handler handler, String peerAddress, long since)
	{
		this.peerAddress = peerAddress;
		this.handler = handler;
		this.since = since;
		// Each load asks the store for at most 30 messages.
		this.limit = 30;
	}
	
	private ArrayList<ChatMessage> loadChatMessages()
	{
		try
		{
			MainApplication me = MainApplication.getInstance();
			
			if(me != null)
			{
				ArrayList<ChatMessage> entries = MessageStore.getMessagesBefore(me, peerAddress, since, limit);
				// Opening the chat reads it: its unread messages are marked read.
				MessageStore.markMessagesRead(me, peerAddress);
				HashMap<String, ChatAttachment> attachments = AttachmentStore.getAttachments(me);
				
				// An empty or null page falls through to return null, so an empty conversation is
				// reported as MESSAGES_LOAD_NOK.
				if(ValueChecks.hasListItems(entries))
				{
					if(ValueChecks.hasMapEntries(attachments))
					{
						RosterItemLinker linker = new RosterItemLinker(attachments, entries);
						
						if(ValueChecks.hasListItems(linker.items) && ValueChecks.hasMapEntries(linker.entries))
						{
							Set<String> keys = linker.entries.keySet();
							
							if(keys.size() > 0)
							{
								for(int i = 0; i < linker.items.size(); i ++)
								{
									ChatMessage item = linker.items.get(i);
									
									if(item != null && ValueChecks.hasText(item.messageId))
									{
										// Map.get returns null for ids that have no attachment, so
										// those items end up with no attachment.
										item.attachment = linker.entries.get(item.messageId);
									}
								}
							}
							
							// Both calls release the id lookup once it has been applied. With a
							// standard Map, clearing the key set view already removes its
							// mappings.
							keys.clear();
							linker.entries.clear();
						}
						
						// linker.items is returned even when the check above failed, so whatever
						// the linker holds is delivered.
						return linker.items;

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
	
	private void deliverChatMessages(ArrayList<ChatMessage> messages)
	{
		super.onPostExecute(messages);
		
		if(messages != null)
		{
			handler.sendMessage(handler.obtainMessage(UiEvent.MESSAGES_LOAD_OK.ordinal(), messages));
			// The overview reloads so that the unread counter of this chat drops.
			EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
		}
		else
		{
			handler.sendMessage(handler.obtainMessage(UiEvent.MESSAGES_LOAD_NOK.ordinal()));
		}
	}
}
