/*
 * Shows the call history in a list and keeps the selected row and scroll position in step with the
 * hosting activity. In onResume, either a LoadHistoryTask starts (when CallLogCounter holds
 * nothing) or an update is posted through EventBroadcaster. onEventMainThread(UpdateLog) then
 * rebuilds the adapter's entries, filtered by the event's text if it has any. Selection state
 * lives in selectedView and adapter.selectedPosition together and is reported through
 * RecordingCallback. The first visible row and its pixel offset are saved under the LOGS tab in
 * onPause and restored in onResume.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevik.sip.event.UpdateLog;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

public final class LogsFragment extends ToolbarFragment implements AdapterView.OnItemLongClickListener
{

	/**
	 * Written to adapter.selectedPosition whenever no row is selected.
	 */
	private static final int NO_SELECTION = -1;

	/**
	 * Stays null until onActivityCreated, which is why the click handler, getItem and the event
	 * handler test it first.
	 */
	public CallLogAdapter adapter;
	private Activity activity;
	/**
	 * Set in onStart only when the host activity implements RecordingCallback; otherwise it stays
	 * null.
	 */
	private RecordingCallback callback;
	private ListPositionStore settings;
	private ListView listView;
	private TextView emptyView;
	/**
	 * The row view shown as selected, or null for no selection; it decides whether a tap opens a
	 * contact or clears the selection.
	 */
	private View selectedView = null;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		settings = ListPositionStore.SingletonHolder.instance;
	}

	@Override
	public final void onStart()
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
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_logs, container, false);
		// Its visibility is switched after every UpdateLog event, visible exactly when the adapter
		// has no entries.
		this.emptyView = view.findViewById(R.id.tvLogsNoHistory);
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		listView = getListView();
		adapter = new CallLogAdapter(activity);
		setListAdapter(adapter);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		selectItem(view, position);
		// Returning true consumes the long press, so no ordinary click is delivered for the same
		// gesture.
		return true;
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id)
	{
		if (adapter == null)
			return;
		// With no selection a tap tries to open the contact; while a row is selected, any tap only
		// clears the selection and tells the host.
		if (selectedView == null)
		{
			MessageRecord item = adapter.getEntry(position);
			// Entries with no number, or whose number equals the hidden-caller string, ignore the
			// tap.
			if (item == null || ValueChecks.isEmptyText(item.number))
				return;
			if (ValueChecks.textEquals(item.number, getString(R.string.caller_number_hidden)))
				return;
			ContactRecord contact = null;
			try
			{
				// A failing lookup is printed and handled like a missing contact.
				contact = ContactStore.getInstance().findContact(item);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Unknown or invisible contacts fall back to selecting the row, the same toggle a long
			// press uses.
			if (contact == null || !contact.isVisible())
			{
				selectItem(v, position);
				return;
			}
			ContactDetailDialog contactDetailDialog = new ContactDetailDialog(activity, contact);
			// getDialog may return null, in which case nothing is shown.
			Dialog2 detailDialog = contactDetailDialog.getDialog();
			if (detailDialog != null)
				detailDialog.show();
		}
		else
		{
			clearSelection();
			callback.onSelectionCleared();
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// The getInstance result is discarded; emptiness and entries are read through static
		// members of CallLogCounter.
		CallLogCounter.getInstance();
		if (CallLogCounter.isEmpty())
		{
			AsyncTaskExecutor.executeOnThreadPool(new LoadHistoryTask(), new Void[0]);
		}
		else
		{
			EventBroadcaster.postLogUpdate(this);
		}
		if (settings != null && listView != null)
		{
			// Restoration runs only when the saved position is below the current count, e.g. saved
			// position 12 with 10 entries is skipped and the list keeps its place.
			int position = ListPositionStore.getPosition(ListPositionStore.TabType.LOGS);
			if (adapter != null)
			{
				if (position < adapter.getCount())
					listView.setSelectionFromTop(position, ListPositionStore.getOffset(ListPositionStore.TabType.LOGS));
			}
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		// Saving the first child's top offset with its position lets onResume restore the exact
		// scroll; with no children the offset saved is 0.
		View view = listView.getChildAt(0);
		ListPositionStore.savePosition(ListPositionStore.TabType.LOGS, listView.getFirstVisiblePosition(),
			(view != null) ? view.getTop() : 0);
	}

	// Starts loading the call history, or posts an update if it is already loaded.
	private void reload()
	{
		CallLogCounter.getInstance();
		if (CallLogCounter.isEmpty())
		{
			AsyncTaskExecutor.executeOnThreadPool(new LoadHistoryTask(), new Void[0]);
		}
		else
		{
			EventBroadcaster.postLogUpdate(this);
		}
	}

	public final void onEventMainThread(UpdateLog event)
	{
		if (adapter != null)
		{
			List<MessageRecord> entries = new ArrayList<>();
			CallLogCounter.getInstance();
			// Filtering happens only when the event has text and entries exist; otherwise
			// getFilteredEntries supplies the list.
			if (ValueChecks.hasText(event.filter) && ValueChecks.hasListItems(CallLogCounter.entries))
			{
				// Matches by name, or by number prefix in international form.
				String filter = event.filter.toLowerCase();
				// If normalizeNumber yields "+4930", an entry whose normalizedNumber is "49301234"
				// becomes "+49301234" and matches by prefix.
				String filterNumber = NumberFormatter.normalizeNumber(event.filter);
				for (MessageRecord entry : CallLogCounter.entries)
				{
					if (entry != null)
					{
						// The number test runs only when the display name did not already match.
						boolean isMatch = ContactMatcher.wordsMatch(entry.displayName, filter, true);
						String deviceId = entry.normalizedNumber;
						if (!isMatch && ValueChecks.hasText(filterNumber) && ValueChecks.hasText(deviceId)
							&& ("+" + deviceId).startsWith(filterNumber))
						{
							isMatch = true;
						}
						if (isMatch)
							entries.add(entry);
					}
				}
			}
			else
			{
				entries = CallLogCounter.getFilteredEntries();
			}
			// The adapter's list is replaced as a whole, then redrawn.
			adapter.setEntries(entries);
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isListEmpty()
	{
		return adapter.isEmpty();
	}

	/**
	 * Three cases: with no selection the row is selected; the same row again deselects it; another
	 * row moves the selection and reports the new position.
	 */
	private void selectItem(View view, int position)
	{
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
			// The host hears of the new position before the view flags swap.
			callback.onSelectionChanged(position);
			selectedView = view;
			selectedView.setSelected(true);
			adapter.selectedPosition = position;
		}
	}

	public final MessageRecord getItem(int position)
	{
		if (adapter == null)
			return null;
		return adapter.getEntry(position);
	}

	/**
	 * Does not notify the callback; onListItemClick calls onSelectionCleared itself afterwards.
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
}
