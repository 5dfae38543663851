/*
 * Runnable that reports a sign-in failure with outcome code 4 to the sign-in client's callbacks.
 */
package unnamed;

final class DisconnectRunnable implements Runnable
{
	private final SignInClient owner;
	
	DisconnectRunnable(SignInClient owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.callbacks.onSignInFailure(new ConnectionOutcome(4));
	}
}
