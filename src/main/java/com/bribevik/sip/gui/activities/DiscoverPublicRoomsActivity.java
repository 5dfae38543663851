/*
 * Opens the public chat room list only when the device has a network connection and the app config
 * allows chat over mobile data. If either check fails, a toast explains why and the activity
 * finishes before any fragment is added. Otherwise PublicRoomsFragment goes into the content
 * container on first creation, and the home button closes the screen.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import net.vtr.softphone.R;

import unnamed.AppConfig;
import unnamed.BaseActivity2;
import unnamed.DeviceUtils;
import unnamed.PublicRoomsFragment;

/**
 * The activity provides an interface to discover chat rooms.
 */
public class DiscoverPublicRoomsActivity extends BaseActivity2
{
	/** {@inheritDoc} */
	@Override
	public final void setLoaderVisible(final boolean showLoader)
	{
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (!DeviceUtils.isNetworkConnected(this))
		{
			Toast.makeText(this, R.string.network_message, Toast.LENGTH_LONG).show();
			finish();
			
			return;
		}
		
		// The second check runs only when a network is connected; its toast uses the application
		// context because the activity is closing.
		if (!AppConfig.getInstance().isUseGsmDataChatOption())
		{
			Toast.makeText(getApplicationContext(), R.string.network_message_gsm_data_unallowed, Toast.LENGTH_LONG).show();
			finish();
			
			return;
		}
		
		if (savedInstanceState == null)
		{
			PublicRoomsFragment publicRoomsFragment = new PublicRoomsFragment();
			
			// Only added on first creation; after a recreate the framework restores the existing
			// fragment.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, publicRoomsFragment).commit();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
