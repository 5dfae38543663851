/*
 * Task call built from required features, a flag and a zero byte, keeping its builder; its execute
 * step does nothing.
 */
package unnamed;

final class FeatureHandler2
		extends TaskCall
{
	private final TaskCall.Builder owner;
	
	FeatureHandler2(TaskCall.Builder owner, ApiFeature[] requiredFeatures, boolean flag)
	{
		super(requiredFeatures, flag, (byte)0);
		
		this.owner = owner;
	}
	
	@Override
	protected final void onExecute(ApiDescriptor.BaseClient api, TaskSource taskSource)
	{
	}
}
