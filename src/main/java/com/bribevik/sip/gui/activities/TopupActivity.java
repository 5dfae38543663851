/*
 * Puts the top-up fragment full-screen in the content view on first creation, and closes the
 * screen when the home arrow is pressed.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.BaseActivity2;
import unnamed.TopUpFragment;

/**
 * Lists the in-app products for topping up the account.
 */
public class TopupActivity extends BaseActivity2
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

		// A recreated activity gets its fragment back from the fragment manager, so the fragment
		// is added only when there is no saved state.
		if (savedInstanceState == null)
		{
			final TopUpFragment topUpFragment = new TopUpFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, topUpFragment).commit();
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
