/*
 * Builds the conversation overview in the background by combining direct messages with the latest
 * message of each room. Stored attachments are matched by message id, and unread counts per chat
 * and room names are handed to ChatMessageStore. On delivery, a non-null list replaces
 * ChatMessageStore's items, and an overview update is broadcast whether or not loading worked.
 */
package unnamed;

import android.util.SparseIntArray;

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
		deliverConversations((List<ChatMessage3>) result);
	}
	
	private static List<ChatMessage3> loadConversations()
	{
		try
		{
			MainApplication me = MainApplication.getInstance();
			
			if(me != null)
			{
				// Direct messages and the latest room messages are merged into one list, sorted by
				// ChatMessage3's natural order.
				List<ChatMessage3> entries = new ArrayList<ChatMessage3>();
				
				if(me != null)
				{
					entries.addAll(MessageStore.getMessages(me));
					entries.addAll(GroupMessageStore.getLatestRoomMessages(me));
				}
				
				HashMap<String, ChatAttachment> attachments = AttachmentStore.getAttachments(me);
				
				ChatMessageStore.reset();

				SparseIntArray counterList = MessageManager.countUnreadByChat(me);
				ChatMessageStore.setCounts(counterList);
				
				ChatMessageStore.reset();
				
				HashMap<String, TimedEntry> rooms = RoomDatabase.mapGroups(me);
				
				ChatMessageStore.setNames(rooms);
				
				for(ChatMessage3 msg : entries)
				{
					// Messages without an id keep whatever attachment they already had.
					if(ValueChecks.hasText(msg.messageId))
					{
						msg.attachment = attachments.get(msg.messageId);
					}
				}
				
				Collections.sort(entries);
				
				return entries;
			}
		}
		catch(Exception e)
		{
		}
		
		// Reached after any exception or when there is no app instance. Delivery then leaves the
		// stored items as they are.
		return null;
	}
	
	private void deliverConversations(List<ChatMessage3> entries)
	{
		super.onPostExecute(entries);
		
		if(entries != null)
		{
			ChatMessageStore.reset();
			ChatMessageStore.setItems(entries);
		}
		
		// Posted even when entries is null, so listeners refresh against unchanged data.
		EventBroadcaster.postMessageOverviewUpdate(this);
	}
}
