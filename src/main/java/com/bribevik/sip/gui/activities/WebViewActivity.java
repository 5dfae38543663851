/*
 * Copies the url and title extras from the intent into a new web-view fragment's arguments, shows
 * that fragment full-screen, and finishes when the home arrow is pressed.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.BaseActivity2;
import unnamed.WebViewFragment;

/**
 * Shows a web page: the "url" extra is the address, "extra_title" the subtitle.
 */
public class WebViewActivity extends BaseActivity2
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

		// Left out after recreation, because the restored fragment already holds its arguments.
		if (savedInstanceState == null)
		{
			final Bundle arguments = new Bundle();
			// Only these two extras are passed on; any other extra in the intent never reaches the
			// fragment.
			arguments.putString("url", getIntent().getStringExtra("url"));
			arguments.putString("extra_title", getIntent().getStringExtra("extra_title"));

			final WebViewFragment webViewFragment = new WebViewFragment();
			webViewFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, webViewFragment).commit();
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
