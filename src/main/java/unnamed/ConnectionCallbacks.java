/*
 * Callbacks for a connection succeeding, being suspended with a cause and retry flag, or failing.
 */
package unnamed;

import android.os.Bundle;

public interface ConnectionCallbacks
{
	void onConnected(Bundle bundle);
	
	void onConnectionSuspended(int cause, boolean retry);
	
	void onConnectionFailed(ConnectionOutcome result);
}
