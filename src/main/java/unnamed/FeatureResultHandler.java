/*
 * Listener unregistration built from a held-listener key, keeping its builder; its execute step
 * does nothing.
 */
package unnamed;

final class FeatureResultHandler
		extends ListenerUnregistration
{
	private final RegistrationSpec.Builder owner;
	
	FeatureResultHandler(RegistrationSpec.Builder owner, HeldListener.Key config)
	{
		super(config);
		
		this.owner = owner;
	}
	
	@Override
	protected final void onExecute(ApiDescriptor.BaseClient api, TaskSource taskSource)
	{
	}
}
