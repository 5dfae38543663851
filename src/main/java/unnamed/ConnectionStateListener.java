/*
 * Forwards each background-state change to the ApiManager's handler as message 1, carrying the
 * flag as a Boolean.
 */
package unnamed;

final class ConnectionStateListener implements BackgroundMonitor.Listener
{
	private final ApiManager owner;
	
	ConnectionStateListener(ApiManager owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onBackgroundChanged(boolean flag)
	{
		owner.handler.sendMessage(owner.handler.obtainMessage(1, Boolean.valueOf(flag)));
	}
}
