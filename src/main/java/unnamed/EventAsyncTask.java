package unnamed;

import android.os.AsyncTask;

import com.bribevik.utils.events.AsyncTaskEvent;

/**
 * AsyncTask that posts an AsyncTaskEvent when it is created and when it has finished.
 */
public abstract class EventAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * The RUNNING event is posted from the constructor, on whatever thread creates the task,
	 * before it is executed.
	 */
	public EventAsyncTask() {
		super();
		EventBus.getInstance().post(new AsyncTaskEvent(AsyncTaskEvent.TaskState.RUNNING, this));
	}

	/**
	 * FINISHED is posted only when onPostExecute runs, so a cancelled task never posts it.
	 */
	@Override
	protected void onPostExecute(final Result result) {
		// An exception from the subclass's onPostExecute is logged and swallowed, and then
		// FINISHED is not posted.
		try {
			super.onPostExecute(result);
			EventBus.getInstance().post(new AsyncTaskEvent(AsyncTaskEvent.TaskState.FINISHED, this));
		} catch (final Exception e) {
			Logger.logError(this, "Exception thrown in onPostExecute for %s", getClass().getSimpleName());
		}
	}
}
