/*
 * Lets the user pick one call group to merge into the group keyed by the activity's hash code.
 * Each non-empty entry of callLegs becomes a row named by its callers' contact names or display
 * numbers, and a parallel list holds the SparseArray keys. On selection, the sessions of both
 * groups are collected from CallRegistry, both groups are removed, every session is re-added under
 * the primary id, and CALL_MERGED is posted on EventBus. The dialog is null when the activity is
 * gone, callLegs is empty, or no group yields a name.
 */
package unnamed;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import com.bribevik.sipstack.events.SipCallEvent;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

public final class MergeCallDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public MergeCallDialog(Activity activity, SparseArray<List<CallData>> callLegs)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(ValueChecks.isEmptySparse(callLegs))
		{
			dialog = null;
			return;
		}

		List<String> groupNames = new ArrayList<>();
		List<Integer> groupIds = new ArrayList<>();
		for(int i = 0; i < callLegs.size(); i++)
		{
			List<CallData> callList = callLegs.valueAt(i);
			if(!ValueChecks.hasListItems(callList))
				continue;
			StringBuffer groupName = new StringBuffer();
			for(CallData sipCall : callList)
			{
				if(sipCall == null)
					continue;
				// A call with no CallerInfo adds nothing to the name, and a group where no call
				// resolves is left out of the list.
				CallerInfo caller = CallerInfo.lookup(activity, sipCall.address);
				if(caller != null)
				{
					if(ValueChecks.hasText(caller.contactName))
					{
						// Each name gets a trailing space; e.g. calls for Alice and 555 give
						// "Alice 555 ".
						groupName.append(caller.contactName).append(" ");
					}
					else
					{
						groupName.append(caller.displayNumber).append(" ");
					}
				}
			}
			if(ValueChecks.hasText(groupName))
			{
				groupNames.add(groupName.toString());
				// Row i maps to groupIds.get(i), the key of the SparseArray entry rather than its
				// index.
				groupIds.add(callLegs.keyAt(i));
			}
		}

		if(ValueChecks.isEmptyList(groupNames))
		{
			dialog = null;
			return;
		}

		// The activity's hash code is used as the group id the selected group is merged into
		final int activityHash = activity.hashCode();

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.dialog_merge_call_title)
				.setItems(groupNames)
				.setOnItemSelected(new Dialog2.ItemSelectListener()
				{
					@Override
					public void onSelection(Dialog2 dialog, View itemView, int position, CharSequence text)
					{
						try
						{
							int selectedGroupId = groupIds.get(position);

							CallRegistry callRegistry = CallRegistry.getInstance();

							// Merge the two groups into a single one
							int primaryGroupId = activityHash;
							int secondaryGroupId = selectedGroupId;
							List<CallData> allCalls = new ArrayList<>();
							// Sessions are copied out before removeByGroup; removing first would
							// leave nothing to re-add.
							allCalls.addAll(callRegistry.sessionsInGroup(primaryGroupId));
							allCalls.addAll(callRegistry.sessionsInGroup(secondaryGroupId));

							callRegistry.removeByGroup(primaryGroupId);
							callRegistry.removeByGroup(secondaryGroupId);

							for(CallData session : allCalls)
							{
								// Each session keeps its callId and sipAddress, and only its group
								// becomes the primary one.
								callRegistry.addEntry(session.callId, session, primaryGroupId, session.sipAddress);
							}

							// The event carries no call, and from(this) tags the anonymous
							// listener as its sender.
							EventBus.getInstance().post(new SipCallEvent(SipCallEvent.CallEventType.CALL_MERGED).from(this));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				})
				.setCancelable(true)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.create();
	}

	public Dialog2 getDialog()
	{
		if(isActivityGone())
			return null;
		return dialog;
	}

	// HELPERS -------------------------------------------------------------------------------------

	private boolean isActivityGone()
	{
		return (activity == null || activity.isFinishing() || activity.isDestroyed());
	}
}
