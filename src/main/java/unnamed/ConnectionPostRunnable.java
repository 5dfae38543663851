/*
 * Runnable that disconnects the client belonging to its parent callback's connection.
 */
package unnamed;

final class ConnectionPostRunnable implements Runnable
{
	private final ConnectionCallback parent;
	
	ConnectionPostRunnable(ConnectionCallback parent)
	{
		this.parent = parent;
	}
	
	@Override
	public final void run()
	{
		parent.owner.client.disconnect();
	}
}
