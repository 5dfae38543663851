package unnamed;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class LoadConversationsTask extends EventAsyncTask
{
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return loadConversations();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverConversations((List<ConversationMessage>) result);
	}
	
	private static List<ConversationMessage> loadConversations()
	{
		try
		{
			MainApplication me = MainApplication.getInstance();
			
			if(me != null)
			{
				// Direct messages and the latest room messages are merged into one list, sorted by
				// ConversationMessage's natural order.
				List<ConversationMessage> entries = new ArrayList<ConversationMessage>();
				
				if(me != null)
				{
					entries.addAll(MessageStore.loadMessages(me));
					entries.addAll(GroupMessageStore.getLatestRoomMessages(me));
				}
				
				HashMap<String, ChatAttachment> attachments = AttachmentStore.getAttachments(me);
				
				// The cache is filled with the type counts and then reset before the rooms are
				// set, so only the rooms stay in it until deliverConversations swaps in the
				// conversation list.
				ConversationCache.reset();

				ArrayList<ConversationMessage> counterList = MessageManager.countMessagesByType(me);
				ConversationCache.setItems(counterList);
				
				ConversationCache.reset();
				
				List<ConversationMessage> rooms = RoomDatabase.listGroups(me);
				
				ConversationCache.setItems(rooms);
				
				for(ConversationMessage msg : entries)
				{
					if(ValueChecks.hasText(msg.fromJid))
					{
						// attachments comes from AttachmentStore; if it is null, the exception is
						// swallowed and null is returned.
						msg.attachment = attachments.get(msg.fromJid);
					}
				}
				
				Collections.sort(entries);
				
				return entries;
			}
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	private void deliverConversations(List<ConversationMessage> entries)
	{
		super.onPostExecute(entries);
		
		if(entries != null)
		{
			ConversationCache.reset();
			ConversationCache.setItems(entries);
		}
		
		// Posted even when loading failed, so listeners get a refresh either way.
		EventBroadcaster.postMessageOverviewUpdate(this);
	}
}
