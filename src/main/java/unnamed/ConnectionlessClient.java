/*
 * Client facade over an API handle for connectionless APIs. execute and enqueue delegate to the
 * handle, and the looper and context come from it. Callback registration does nothing. The base
 * class is built with a message saying the method is not supported by connectionless clients.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public final class ConnectionlessClient<O extends ApiDescriptor.Options>
		extends UnsupportedApiClient
{
	private final ApiHandle<O> client;
	
	public ConnectionlessClient(ApiHandle<O> client)
	{
		super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
		
		this.client = client;
	}
	
	@Override
	public final <A extends ApiDescriptor.BaseClient, R extends ApiResult, T extends ApiMethods.ApiCall<R, A>> T execute(@NonNull T task)
	{
		return client.execute(task);
	}
	
	@Override
	public final <A extends ApiDescriptor.BaseClient, T extends ApiMethods.ApiCall<? extends ApiResult, A>> T enqueue(@NonNull T task)
	{
		return client.enqueue(task);
	}
	
	@Override
	public final Looper getLooper()
	{
		return client.looper;
	}
	
	@Override
	public final Context getContext()
	{
		return client.context;
	}
	
	/**
	 * Registration and unregistration are both ignored, so callbacks passed here never receive
	 * anything from this client.
	 */
	@Override
	public final void registerCallback(ClientCallback callback)
	{
	}
	
	@Override
	public final void unregisterCallback(ClientCallback callback)
	{
	}
}
