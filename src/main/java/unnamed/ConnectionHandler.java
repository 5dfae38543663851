/*
 * Dispatches connection-manager messages on the given looper. Message 1 runs a ConnectionTask
 * against the manager. Message 2 rethrows the carried RuntimeException on the looper's thread. Any
 * other id is ignored.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;

final class ConnectionHandler extends BaseHandler
{
	private final ClientConnectionManager owner;
	
	ConnectionHandler(ClientConnectionManager owner, Looper looper)
	{
		super(looper);
		
		this.owner = owner;
	}
	
	@Override
	public final void handleMessage(Message message)
	{
		switch (message.what)
		{
			case 1:
			{
				((ConnectionTask)message.obj).execute(owner);
				break;
			}
			
			case 2:
			{
				throw (RuntimeException)message.obj;
			}
			
			default:
			{
				int what = message.what;
				
				new StringBuilder(31).append("Unknown message id: ").append(what);
				break;
			}
		}
	}
}
