/*
 * Marks every call history record as seen on a worker thread through CallHistoryDao.markAllSeen.
 * When that call reports success, it asks for the call log to be queried again.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseLog;

public final class CheckDatabaseLogTask extends EventAsyncTask
{

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return checkDatabaseLog();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverLogCheck((Boolean) result);
	}
	
	private static Boolean checkDatabaseLog()
	{
		try
		{
			return CallHistoryDao.markAllSeen(MainApplication.getInstance());
		}
		catch(Exception e)
		{
			// Any exception counts as failure, so no refresh query is posted.
			return false;
		}
	}
	
	private void deliverLogCheck(Boolean success)
	{
		super.onPostExecute(success);
		
		if(success)
		{
			EventBus.getInstance().post(new QueryDatabaseLog().from(this));
		}
	}
}
