/*
 * Runnable that, when run, calls connect on the client connection it was built with.
 */
package unnamed;

final class ConnectTaskRunnable implements Runnable
{
	private final ApiManager.ClientConnection owner;
	
	ConnectTaskRunnable(ApiManager.ClientConnection owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.connect();
	}
}
