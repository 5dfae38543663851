/*
 * Callback that keeps its service client and does nothing when invoked.
 */
package unnamed;

final class NoopCallback implements VoidCallback
{
	private final ServiceClient source;
	
	NoopCallback(ServiceClient source)
	{
		this.source = source;
	}
	
	@Override
	public final void invoke()
	{
	}
}
