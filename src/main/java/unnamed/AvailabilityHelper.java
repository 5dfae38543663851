/*
 * Waits, through one pending task, for Google Play services to become available for an activity,
 * using the inherited error-resolution flow. getInstance reuses the helper registered on the
 * activity's host fragment under a fixed key, or else creates and registers a new one. Each time
 * an error is resolved, availability is checked again. A failed resolution or the host's
 * destruction completes the task with an exception.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.CancellationException;

public class AvailabilityHelper
		extends ErrorResolutionHelper
{
	public TaskSource<Void> pendingResult = new TaskSource<>();
	
	public static AvailabilityHelper getInstance(Activity activity)
	{
		HostFragment fragment = getFragment(activity);
		AvailabilityHelper helper = fragment.getCallback("GmsAvailabilityHelper", AvailabilityHelper.class);
		
		if (helper != null)
		{
			// A completed task cannot report again, so a reused helper gets a fresh source before
			// the caller waits on it.
			if (helper.pendingResult.task.isComplete())
				helper.pendingResult = new TaskSource<>();
			return helper;
		}
		else
		{
			return new AvailabilityHelper(fragment);
		}
	}
	
	private AvailabilityHelper(HostFragment fragment)
	{
		super(fragment);
		
		hostFragment.addCallback("GmsAvailabilityHelper", this);
	}
	
	@Override
	protected final void onResolutionFailed(ConnectionOutcome result, int index)
	{
		pendingResult.setException(ApiExceptions.fromStatus(new Status(result.errorCode, result.errorMessage, result.resolution)));
	}
	
	@Override
	protected final void onErrorResolved()
	{
		int availability = availabilityChecker.checkAvailability(hostFragment.getActivity());
		// Zero completes the task; any other code is resolved again, but only while the task is
		// still open.
		if (availability == 0)
		{
			pendingResult.setResult(null);
		}
		else if (!pendingResult.task.isComplete())
		{
			resolveError(new ConnectionOutcome(availability, null), 0);
		}
	}
	
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		pendingResult.trySetException(new CancellationException("Host activity was destroyed before Google Play services could be made available."));
	}
	
	private PendingTask<Void> getTask()
	{
		return pendingResult.task;
	}
}
