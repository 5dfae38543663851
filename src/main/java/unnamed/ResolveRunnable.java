/*
 * Handles the outcome of binding a service. On success it marks the service bound, then either
 * requests sign-in or fetches the remote service with no account and no scopes. On failure it
 * passes the outcome to the client connection stored under the API key.
 */
package unnamed;

import java.util.Collections;

final class ResolveRunnable implements Runnable
{
	private final ConnectionOutcome result;
	private final ApiManager.ServiceBindingCallbacks owner;
	
	ResolveRunnable(ApiManager.ServiceBindingCallbacks owner, ConnectionOutcome result)
	{
		this.owner = owner;
		this.result = result;
	}
	
	@Override
	public final void run()
	{
		if (result.isSuccess())
		{
			owner.serviceBound = true;
			if (owner.client.requiresSignIn())
				owner.requestSignIn();
			else
			{
				try
				{
					// A SecurityException from this fetch is reported as outcome 10 to the
					// connection registered for this API key.
					owner.client.getRemoteService(null, Collections.emptySet());
				}
				catch (SecurityException e)
				{
					((ApiManager.ClientConnection)(owner.outer.clientConnections.get(owner.apiKey))).handleConnectionFailed(new ConnectionOutcome(10));
				}
			}
		}
		else
		{
			((ApiManager.ClientConnection)(owner.outer.clientConnections.get(owner.apiKey))).handleConnectionFailed(result);
		}
	}
}
