/*
 * Runnable that hands a stored connection outcome to its client connection's failure handler.
 */
package unnamed;

final class ResultRunnable implements Runnable
{
	private final ConnectionOutcome result;
	private final ApiManager.ClientConnection owner;
	
	ResultRunnable(ApiManager.ClientConnection owner, ConnectionOutcome result)
	{
		this.owner = owner;
		this.result = result;
	}
	
	@Override
	public final void run()
	{
		owner.handleConnectionFailed(result);
	}
}
