/*
 * Hosts a list fragment for choosing group chat members and turns its adapter's selection into the
 * activity's result. On first creation the fragment gets the intent's extras; after a recreate it
 * is looked up in the content container. The Finish item copies the selected contacts into a list
 * and returns them with RESULT_OK, or sets RESULT_CANCELED when nothing is selected; either way
 * the screen closes.
 */
package com.bribevik.sip.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import net.vtr.softphone.R;

import unnamed.BaseActivity2;
import unnamed.ChooseListGroupChatMembersFragment;
import unnamed.ContactPhone;
import unnamed.IconResources;
import unnamed.Page;
import unnamed.SelectableContactsAdapter;
import unnamed.ValueChecks;

/**
 * Hosts the fragment for picking group chat members from a list and returns the selection.
 *
 * @see unnamed.ChooseListGroupChatMembersFragment
 */
public class ChooseListGroupChatMembersActivity extends BaseActivity2
{
	/**
	 * Set when this activity adds the fragment, or looked up again from the container after a
	 * recreate.
	 */
	private ChooseListGroupChatMembersFragment listFragment;
	
	/** {@inheritDoc} */
	@Override
	public final void setLoaderVisible(final boolean showLoader)
	{
	
	}
	
	/**
	 * The item id is the Page ordinal that onOptionsItemSelected turns back into a Page.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		menu.add(0, Page.ACCEPT_GROUP_CHAT_MEMBER.ordinal(), 0, R.string.word_finish).setIcon(IconResources.getActionBarIcon("ab_accept")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final Page requestedPosition = Page.fromOrdinal(item.getItemId());
		
		switch (requestedPosition)
		{
			case ACCEPT_GROUP_CHAT_MEMBER:
				
				// Null if the fragment could not be found, or the fragment is not attached; both
				// skip the result.
				if (listFragment != null && listFragment.isAdded())
				{
					final SelectableContactsAdapter memberAdapter = listFragment.memberAdapter;
					
					final ArrayList<ContactPhone> members = new ArrayList<>();
					
					// Copies the SparseArray's values in index order; with three selected contacts
					// the result list holds those three.
					for (int i = 0; i < memberAdapter.selectedMembers.size(); ++i)
					{
						members.add(memberAdapter.selectedMembers.valueAt(i));
					}
					
					// An empty selection is reported as canceled rather than as an empty list.
					if (ValueChecks.hasListItems(members))
					{
						final Intent data = new Intent();
						data.putParcelableArrayListExtra("extra_members_to_invite", members);
						
						setResult(Activity.RESULT_OK, data);
					}
					else
					{
						setResult(Activity.RESULT_CANCELED);
					}
					
					// The activity finishes in both branches, so the caller always gets the result
					// set just above.
					finish();
				}
				break;
			
			case BACK_BUTTON:
				finish();
				break;
			 
			default:
				break;
		}
		
		// Every item is reported as handled, so the base class is not consulted.
		return true;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null)
		{
			listFragment = new ChooseListGroupChatMembersFragment();
			
			final Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				listFragment.setArguments(extras);
			}
			
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment).commit();
		}
		else
		{
			// After a recreate the fragment manager has already restored the fragment, so it is
			// found rather than added again.
			listFragment = (ChooseListGroupChatMembersFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
}
