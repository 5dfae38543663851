/*
 * Creates a navigation fragment bound to a Handler and, once its activity exists, sends that
 * handler a MAP_READY message carrying the enum ordinal; without a handler nothing is sent.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;

public final class MapFragment2 extends NavigationFragment
{

	private Handler handler;

	public static MapFragment2 newInstance(final Handler handler)
	{
		MapFragment2 fragment = new MapFragment2();
		fragment.setHandler(handler);
		return fragment;
	}

	private void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (this.handler != null)
			this.handler.sendEmptyMessage(UiEvent.MAP_READY.ordinal());
	}
}
