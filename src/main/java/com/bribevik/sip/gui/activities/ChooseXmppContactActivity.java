/*
 * Shows a ContactsFragment in contact-choosing mode by passing a boolean argument, adding the
 * fragment only on first creation so a recreate keeps the restored one. The home button closes the
 * screen. The three RecordingCallback methods are empty, so any such callbacks are ignored here.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.BaseActivity2;
import unnamed.ContactsFragment;
import unnamed.RecordingCallback;

/**
 * Activity shows XMPP contacts.
 */
public class ChooseXmppContactActivity extends BaseActivity2 implements RecordingCallback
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
		
		if (savedInstanceState == null)
		{
			final ContactsFragment contactsFragment = new ContactsFragment();
			
			final Bundle bundle = new Bundle();
			
			// The key is spelled exactly as written, with the double underscore, and the fragment
			// must read the same spelling.
			bundle.putBoolean("extra_choose_xmpp__contact", true);
			contactsFragment.setArguments(bundle);
			
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, contactsFragment).commit();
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
		
		// Items other than home go to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The RecordingCallback methods are deliberately empty because this screen does not handle
	 * list selection.
	 */
	@Override
	public final void onSelectionCleared()
	{
	
	}
	
	@Override
	public final void onItemSelected(final int amplitude)
	{
	
	}
	
	@Override
	public final void onSelectionChanged(final int secs)
	{
	
	}
}
