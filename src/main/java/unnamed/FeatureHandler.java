/*
 * Listener registration built from a held listener, required features and a flag, keeping its
 * builder; its execute step does nothing.
 */
package unnamed;

final class FeatureHandler
		extends ListenerRegistration
{
	private final RegistrationSpec.Builder owner;
	
	FeatureHandler(RegistrationSpec.Builder owner, HeldListener features, ApiFeature[] requiredFeatures, boolean flag)
	{
		super(features, requiredFeatures, flag);
		
		this.owner = owner;
	}
	
	@Override
	protected final void onExecute(ApiDescriptor.BaseClient api, TaskSource taskSource)
	{
	}
}
