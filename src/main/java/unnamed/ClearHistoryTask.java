/*
 * Clears the stored call history in the background. On success it empties the in-memory call log
 * counter and posts a query to reload the log.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseLog;

public final class ClearHistoryTask extends EventAsyncTask
{

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return clearHistory();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverClear((Boolean) result);
	}
	
	private static Boolean clearHistory()
	{
		try
		{
			CallHistoryDao.clearHistory(MainApplication.getInstance());
			
			return true;
		}
		catch(Exception e)
		{
			// A failed clear returns false, which leaves the counter and the log untouched.
			return false;
		}
	}
	
	private void deliverClear(Boolean success)
	{
		super.onPostExecute(success);
		
		if(success)
		{
			try
			{
				// Errors from clearing the counter or from posting are swallowed. An exception in
				// the first step also skips the post.
				CallLogCounter.clear();
			
				EventBus.getInstance().post(new QueryDatabaseLog().from(this));
			}
			catch(Exception ex)
			{
			}
		}
	}
}
