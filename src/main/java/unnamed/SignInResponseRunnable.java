/*
 * Runnable that hands a stored sign-in reply to the client's handleSignInResponse on whatever
 * thread runs it.
 */
package unnamed;

final class SignInResponseRunnable implements Runnable
{
	private final SignInClient owner;
	private final SignInReply response;
	
	SignInResponseRunnable(SignInClient owner, SignInReply response)
	{
		this.owner = owner;
		this.response = response;
	}
	
	@Override
	public final void run()
	{
		owner.handleSignInResponse(response);
	}
}
