/*
 * Deletes one stored chat message in the background step, then posts a MessageDeleted event
 * carrying it. The runtime type picks the store: ChatMessage uses MessageStore and ChatMessage2
 * uses GroupMessageStore. A null message, a missing application context or any other type deletes
 * nothing, but the event is still posted.
 */
package unnamed;

import android.content.Context;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.MessageDeleted;

final public class DeleteMessageTask extends EventAsyncTask<Void, Void, Void>
{
	final private ChatMessage3 message;

	@Override
	public final void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		EventBus.getDefault().post(new MessageDeleted(message).from(this));
	}

	public DeleteMessageTask(ChatMessage3 message)
	{
		this.message = message;
	}

	@Override
	protected final Void doInBackground(Void... params)
	{
		Context context = MainApplication.getInstance();
		if (context != null && message != null)
		{
			if (message instanceof ChatMessage)
			{
				MessageStore.deleteMessage(context, message.messageId);
			}
			else if (message instanceof ChatMessage2)
			{
				GroupMessageStore.deleteMessage(context, message.messageId);
			}
		}

		return null;
	}
}
