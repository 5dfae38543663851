/*
 * Opens one preference screen. The title extra sets the screen title, and the setting extra is
 * copied into the arguments of the settings fragment placed in the content view; home closes the
 * screen.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.BaseActivity2;
import unnamed.SettingsFragment2;
import unnamed.ValueChecks;

/**
 * Shows one preference screen. The "extra_setting" extra names the res/xml file and is handed to
 * the fragment; "extra_setting_title" becomes the screen title.
 */
public class SettingsActivity extends BaseActivity2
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

		final String title = getIntent().getStringExtra("extra_setting_title");
		// A missing or empty title leaves the activity's default title in place.
		if (ValueChecks.hasText(title))
		{
			setTitle(title);
		}

		// Skipped after recreation, when the fragment manager has already restored the fragment
		// together with its arguments.
		if (savedInstanceState == null)
		{
			final Bundle arguments = new Bundle();
			// Copied even when absent; the fragment then receives a null value under this key.
			arguments.putString("extra_setting", getIntent().getStringExtra("extra_setting"));

			final SettingsFragment2 settingsFragment = new SettingsFragment2();
			settingsFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, settingsFragment).commit();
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
