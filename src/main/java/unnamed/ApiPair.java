/*
 * Pairs a listener registration with its matching unregistration, both typed to the base client;
 * the constructor stores both as given.
 */
package unnamed;

public final class ApiPair
{
	public final ListenerRegistration<ApiDescriptor.BaseClient, ?> handler;
	public final ListenerUnregistration<ApiDescriptor.BaseClient, ?> unregisterHandler;
	
	public ApiPair(@NonNull ListenerRegistration<ApiDescriptor.BaseClient, ?> handler, @NonNull ListenerUnregistration<ApiDescriptor.BaseClient, ?> unregisterHandler)
	{
		this.handler = handler;
		this.unregisterHandler = unregisterHandler;
	}
}
