/*
 * Deletes one call history record in the background. When at least one row was removed, it posts a
 * query that reloads the call log.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseLog;

public final class DeleteHistoryEntryTask extends EventAsyncTask
{
	/**
	 * Set by the constructor. If it is null, the task does nothing and reports FALSE.
	 */
	private MessageRecord historyEntry = null;

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return deleteHistoryEntry();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverDelete(((Boolean) result));
	}
	
	public DeleteHistoryEntryTask(MessageRecord data)
	{
		this.historyEntry = data;
	}
	
	private Boolean deleteHistoryEntry()
	{
		MainApplication me = MainApplication.getInstance();			

		if(historyEntry != null && me != null)
		{
			try
			{
				// Success means the DAO reported a positive row count. A count of 0, an exception
				// or a missing app instance all yield FALSE.
				return (CallHistoryDao.deleteRecord(me, historyEntry) > 0);
			}
			catch(Exception ex)
			{
				Logger.logErrorDetailed(this, ex, "Error deleting history entry");
			}		
		}				

		return Boolean.FALSE;
	}
	
	private void deliverDelete(Boolean success)
	{
		super.onPostExecute(success);
		
		if(success)
		{
			EventBus.getInstance().post(new QueryDatabaseLog().from(this));
		}
	}
}
