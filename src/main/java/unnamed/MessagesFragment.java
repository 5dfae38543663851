/*
 * Lists chat conversations, opens a one-to-one or group chat on tap, and lets a long press toggle
 * a selection reported to the hosting activity. In onResume, either LoadConversationsTask runs
 * (when ChatMessageStore is empty) or an overview update is posted through EventBroadcaster. Two
 * paths refill the adapter: onEventMainThread(UpdateMessageOverview) with store search results,
 * and MessagesHandler on MESSAGES_LOAD_OK with all items. Selection state is kept in selectedView
 * together with adapter.selectedPosition. The scroll position is saved and restored under the
 * MESSAGE tab.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bribevik.sip.event.UpdateMessageOverview;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;
import com.bribevik.xmpp.events.XmppResultJoinMucEvent;

import java.lang.ref.WeakReference;

import net.vtr.softphone.R;

public class MessagesFragment extends ToolbarFragment implements AdapterView.OnItemLongClickListener
{

	/**
	 * Posted messages carry a UiEvent ordinal in what; MessagesHandler decodes them and reaches
	 * this fragment only through a weak reference.
	 */
	public final Handler handler = new MessagesHandler(this);
	private static final int NO_SELECTION = -1;
	private MessageOverviewAdapter adapter;
	private Activity activity;
	private RecordingCallback callback;
	private ListPositionStore settings;
	private ListView listView;
	private TextView emptyView;
	private View selectedView = null;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requireActivity throws if the fragment is not attached; the cached activity later builds
		// the adapter and the chat intents.
		activity = requireActivity();
		settings = ListPositionStore.SingletonHolder.instance;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (getActivity() instanceof RecordingCallback)
		{
			this.callback = (RecordingCallback) getActivity();
		}
		else
		{
			Logger.logError(this, "MainPager must implement ITransmitClick");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_messages, container, false);
		emptyView = view.findViewById(R.id.tvMessagesNoHistory);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		listView = getListView();
		listView.setFastScrollEnabled(true);
		listView.setScrollingCacheEnabled(true);
		adapter = new MessageOverviewAdapter(activity);
		setListAdapter(adapter);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Selecting a different row while one is selected moves the selection and
		// adapter.selectedPosition to the new row and reports the change.
		if (selectedView == null)
		{
			if (view != null)
				view.setSelected(true);
			selectedView = view;
			adapter.selectedPosition = position;
			callback.onItemSelected(position);
		}
		else if (selectedView.equals(view))
		{
			selectedView.setSelected(false);
			selectedView = null;
			callback.onSelectionCleared();
		}
		else
		{
			selectedView.setSelected(false);
			callback.onSelectionChanged(position);
			selectedView = view;
			selectedView.setSelected(true);
			adapter.selectedPosition = position;
		}
		// Consuming the long press keeps onListItemClick from also firing for it.
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ChatMessageStore.getInstance();
		if (ChatMessageStore.isEmpty())
		{
			AsyncTaskExecutor.executeOnThreadPool(new LoadConversationsTask(), new Void[0]);
		}
		else
		{
			EventBroadcaster.postMessageOverviewUpdate(this);
		}
		if (settings != null && listView != null)
		{
			int position = ListPositionStore.getPosition(ListPositionStore.TabType.MESSAGE);
			if (adapter != null)
			{
				// The saved position is applied only when it is below the adapter's count, so a
				// longer list saved earlier cannot scroll past the end.
				if (position < adapter.getCount())
					listView.setSelectionFromTop(position, ListPositionStore.getOffset(ListPositionStore.TabType.MESSAGE));
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// listView is assigned only in onActivityCreated, so it is checked before reading the
		// first child and its offset.
		if (listView != null)
		{
			View view = listView.getChildAt(0);
			ListPositionStore.savePosition(ListPositionStore.TabType.MESSAGE, listView.getFirstVisiblePosition(),
				(view != null) ? view.getTop() : 0);
		}
	}

	@Override
	public final void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id)
	{
		if (adapter == null)
			return;
		if (selectedView == null)
		{
			ChatMessage3 item = adapter.getMessage(position);
			// Rows without a chat JID ignore the tap.
			if (item == null || !ValueChecks.hasText(item.getChatJid()))
				return;
			// Group rows open GroupChatActivity, joining the room in the background when logged in
			// and not yet cached; other rows open ChatActivity.
			if (item.isGroupMessage())
			{
				// Joins the room first if connected and not yet joined.
				AccountManager2.getInstance();
				if (AccountManager2.isXmppLoggedIn()
					&& !ContactRoomCache.getInstance().containsEntry(item.getChatJid()))
				{
					AsyncTaskExecutor.executeOnThreadPool(new JoinRoomTask(item.getChatJid(), false), new Void[0]);
				}
				item.readStatus = ChatMessage3.MessageRead.READ;
				Intent intent = new Intent(activity, GroupChatActivity.class);
				ChatMessageStore.getInstance();
				// The group screen receives both a display name looked up from the store by JID
				// and the JID itself.
				intent.putExtra("extra_group_chat_name", ChatMessageStore.getDisplayName(item.getChatJid()));
				intent.putExtra("extra_group_chat", item.getChatJid());
				startActivity(intent);
			}
			else
			{
				item.readStatus = ChatMessage3.MessageRead.READ;
				Intent intent = new Intent(activity, ChatActivity.class);
				// The one-to-one screen receives the JID under the "destination_number" key.
				intent.putExtra("destination_number", item.getChatJid());
				startActivity(intent);
			}
		}
		else
		{
			clearSelection();
			// Duplicates the reset done in clearSelection.
			adapter.selectedPosition = NO_SELECTION;
			callback.onSelectionCleared();
		}
	}

	public final ChatMessage3 getItem(final int position)
	{
		if (adapter == null)
			return null;
		return adapter.getMessage(position);
	}

	/**
	 * Does not notify the callback; callers that must inform the host call onSelectionCleared
	 * themselves.
	 */
	public final void clearSelection()
	{
		if (selectedView != null)
		{
			selectedView.setSelected(false);
			selectedView = null;
		}
		adapter.selectedPosition = NO_SELECTION;
	}

	public void onEventMainThread(UpdateMessageOverview event)
	{
		ChatMessageStore.getInstance();
		// Filtering is done by ChatMessageStore.search here, with event.filter passed straight
		// through.
		adapter.setMessages(ChatMessageStore.search(event.filter));
		adapter.notifyDataSetChanged();
		int visibility = View.VISIBLE;
		if (adapter.getCount() > 0)
			visibility = View.GONE;
		emptyView.setVisibility(visibility);
	}

	// Starts loading the conversations, or posts an update if they are already loaded.
	private void reload()
	{
		ChatMessageStore.getInstance();
		if (ChatMessageStore.isEmpty())
		{
			AsyncTaskExecutor.executeOnThreadPool(new LoadConversationsTask(), new Void[0]);
		}
		else
		{
			EventBroadcaster.postMessageOverviewUpdate(this);
		}
	}

	public void onEventMainThread(final XmppResultJoinMucEvent event)
	{
	}

	/**
	 * Being static and holding the fragment weakly, this handler does not keep a destroyed
	 * fragment reachable; messages arriving after collection are dropped.
	 */
	static final class MessagesHandler extends Handler
	{

		final WeakReference<MessagesFragment> activityRef;

		MessagesHandler(MessagesFragment fragment)
		{
			activityRef = new WeakReference<>(fragment);
		}

		@Override
		public final void handleMessage(@NonNull Message msg)
		{
			MessagesFragment fragment = activityRef.get();
			if (fragment == null)
				return;
			// msg.what is turned back into a UiEvent, and every received event is logged.
			UiEvent event = UiEvent.fromOrdinal(msg.what);
			Logger.logVerbose(MessagesFragment.class, "MESSAGE RECEIVED: %s", new Object[] { event });
			switch (event)
			{
				case MESSAGES_LOAD_OK:
					ChatMessageStore.getInstance();
					// On MESSAGES_LOAD_OK the unfiltered item list replaces the adapter contents,
					// and the empty view shows when no items remain; other events are only logged.
					fragment.adapter.setMessages(ChatMessageStore.getItems());
					fragment.adapter.notifyDataSetChanged();
					int visibility = View.VISIBLE;
					if (fragment.adapter.getCount() > 0)
						visibility = View.GONE;
					fragment.emptyView.setVisibility(visibility);
					return;
				default:
					break;
			}
		}
	}
}
