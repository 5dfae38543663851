/*
 * Unit of work that runs only while the manager is still in the state the task was created for;
 * the check and the run both happen under the manager's lock.
 */
package unnamed;

abstract class ConnectionTask
{
	private final ConnectionState expectedState;
	
	protected ConnectionTask(ConnectionState expectedState)
	{
		this.expectedState = expectedState;
	}
	
	public final void execute(ClientConnectionManager manager)
	{
		manager.lock.lock();
		
		try
		{
			// Compares by identity, so a task posted before any state change is dropped silently.
			if (manager.state != expectedState)
				return;
			
			run();
		}
		finally
		{
			manager.lock.unlock();
		}
	}
	
	protected abstract void run();
}
