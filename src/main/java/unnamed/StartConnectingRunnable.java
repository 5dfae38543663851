/*
 * Runnable that calls startConnecting on the client connection it holds.
 */
package unnamed;

final class StartConnectingRunnable implements Runnable
{
	private final ApiManager.ClientConnection owner;
	
	StartConnectingRunnable(ApiManager.ClientConnection owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.startConnecting();
	}
}
