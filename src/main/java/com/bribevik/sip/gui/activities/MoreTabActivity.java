/*
 * Hosts the settings list fragment full-screen in the activity's content view, and closes the
 * screen when the toolbar's home arrow is pressed.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.BaseActivity2;
import unnamed.SettingsFragment;

/**
 * Shows the settings ("more") list on its own screen, when it is not one of the main tabs.
 */
public class MoreTabActivity extends BaseActivity2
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

		// Runs only on a fresh start. After a recreation the fragment manager restores the
		// fragment it had, so adding another would stack two copies.
		if (savedInstanceState == null)
		{
			final SettingsFragment settingsFragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, settingsFragment).commit();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Home (up) ends this screen instead of navigating to a parent activity.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
