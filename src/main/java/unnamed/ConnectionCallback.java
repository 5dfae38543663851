/*
 * On sign-out completion, posts a ConnectionPostRunnable to the outer manager's handler, so the
 * disconnect runs on that handler's thread.
 */
package unnamed;

final class ConnectionCallback implements RemoteClient.SignOutCallback
{
	final ApiManager.ClientConnection owner;
	
	ConnectionCallback(ApiManager.ClientConnection owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onSignOutComplete()
	{
		owner.outer.handler.post(new ConnectionPostRunnable(this));
	}
}
