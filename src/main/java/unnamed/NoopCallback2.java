/*
 * Callback that keeps its registration spec builder and does nothing when invoked.
 */
package unnamed;

final class NoopCallback2 implements VoidCallback
{
	private final RegistrationSpec.Builder owner;
	
	NoopCallback2(RegistrationSpec.Builder owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void invoke()
	{
	}
}
