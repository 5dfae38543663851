/*
 * Hosts a member-picking fragment in the content container and turns its adapter's member list
 * into a result or a new group chat. When the Finish item is chosen, a fragment opened from an
 * existing group chat hands a non-empty list back to the caller. Otherwise GroupChatActivity is
 * started with the fragment's group chat id and the list. A contextual action mode lets the user
 * remove members: it shows the selection controls, the delete action strips the fragment's
 * selectedMembers from the adapter's list, and closing it hides the controls and clears the
 * selection. isActionModeActive is shared between startSelectionMode and the callback so only one
 * mode is opened.
 */
package com.bribevik.sip.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import net.vtr.softphone.R;

import unnamed.BaseActivity2;
import unnamed.ChooseGroupChatMembersFragment;
import unnamed.ContextAction;
import unnamed.ContactPhone;
import unnamed.IconResources;
import unnamed.Page;
import unnamed.SelectableContactsAdapter;
import unnamed.ValueChecks;

/**
 * Hosts the fragment for choosing group chat members.
 *
 * @see unnamed.ChooseGroupChatMembersFragment
 */
public class ChooseGroupChatMembersActivity extends BaseActivity2
{
	/**
	 * Set to true in onCreateActionMode and to false in onDestroyActionMode; startSelectionMode
	 * reads it so a second action mode is not started while one is open.
	 */
	public boolean isActionModeActive = false;
	/**
	 * Set when this activity creates the fragment, or looked up again after a recreate with saved
	 * state; while it is null the menu actions below do nothing.
	 */
	private ChooseGroupChatMembersFragment membersFragment;
	
	/** {@inheritDoc} */
	@Override
	public final void setLoaderVisible(final boolean showLoader)
	{
	}
	
	/**
	 * The item id is the Page ordinal, which onOptionsItemSelected maps back with
	 * Page.fromOrdinal; returning true makes the menu shown.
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
				
				// Nothing happens until the fragment exists and is attached, because its adapter
				// and fields are read below.
				if (membersFragment != null && membersFragment.isAdded())
				{
					final ChooseGroupChatMembersFragment fragment = membersFragment;
					final ArrayList<ContactPhone> members = fragment.memberAdapter.members;
					
					// In the invite case an empty member list does nothing at all, so the screen
					// stays open and no result is set.
					if (fragment.fromGroupChat)
					{
						if (ValueChecks.hasListItems(members))
						{
							final Intent data = new Intent();
							data.putParcelableArrayListExtra("extra_members_to_invite", members);
							
							fragment.activity.setResult(Activity.RESULT_OK, data);
							fragment.activity.finish();
						}
					}
					else
					{
						// The new group chat is opened even with an empty list, and this screen is
						// then closed through the fragment's activity.
						final Intent createNewGroupChatIntent = new Intent(fragment.activity, GroupChatActivity.class);
						createNewGroupChatIntent.putExtra("extra_group_chat", fragment.groupChatId);
						createNewGroupChatIntent.putParcelableArrayListExtra("extra_members_to_invite", members);
						fragment.startActivity(createNewGroupChatIntent);
						
						fragment.activity.finish();
					}
				}
				break;
			
			// Closing here sets no result, so a caller waiting for one gets the platform's default
			// canceled result.
			case BACK_BUTTON:
				finish();
				break;
			 
			default:
				break;
		}
		
		// Every item, known or not, is reported as handled, so the base class never sees these
		// menu clicks.
		return true;
	}
	
	/**
	 * Only opens the contextual bar when none is active, since the callback itself flips
	 * isActionModeActive.
	 */
	private void startSelectionMode()
	{
		if (!isActionModeActive)
		{
			startActionMode(new ActionModeCallback());
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// On first creation the launching intent's extras become the fragment's arguments; after a
		// recreate the framework restores the fragment, so it is only looked up in the content
		// container.
		if (savedInstanceState == null)
		{
			membersFragment = new ChooseGroupChatMembersFragment();
			
			final Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				membersFragment.setArguments(extras);
			}
			
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, membersFragment).commit();
		}
		else
		{
			membersFragment = (ChooseGroupChatMembersFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
	
	/**
	 * @see android.view.ActionMode.Callback
	 */
	public final class ActionModeCallback implements ActionMode.Callback
	{
		/**
		 * {@inheritDoc}
		 *
		 * Create Actions Menu
		 */
		@Override
		public final boolean onCreateActionMode(final ActionMode mode, final Menu menu)
		{
			// The flag is raised before the attachment check, so it is true even when no delete
			// item could be added.
			isActionModeActive = true;
			
			if (membersFragment != null && membersFragment.isAdded())
			{
				menu.add(0, ContextAction.DELETE_GROUP_CHAT_MEMBER.ordinal(), 0, R.string.ab_action_delete_contact).setIcon(IconResources.getActionModeIcon("ab_discard")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				// Switching the adapter mode and notifying it makes the list rows redraw with
				// their selection controls.
				membersFragment.memberAdapter.mode = SelectableContactsAdapter.AdapterMode.MODE_VISIBLE;
				membersFragment.memberAdapter.notifyDataSetChanged();
			}
			
			return true;
		}
		
		/** {@inheritDoc} */
		@Override
		public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
		{
			final ContextAction requestedAction = ContextAction.fromOrdinal(item.getItemId());
			
			switch (requestedAction)
			{
				case DELETE_GROUP_CHAT_MEMBER:
					if (membersFragment != null && membersFragment.isAdded())
					{
						final SelectableContactsAdapter memberAdapter = membersFragment.memberAdapter;
						final SparseArray<ContactPhone> selectedMembers = membersFragment.selectedMembers;
						
						// Removal runs only when both lists hold entries, but the adapter is
						// refreshed in every case.
						if (memberAdapter.members.size() > 0 && selectedMembers != null && selectedMembers.size() > 0)
						{
							final ArrayList<ContactPhone> toRemove = new ArrayList<>();
							
							// Copies the SparseArray's values into a list, because removeAll takes
							// a Collection; with two selected entries toRemove holds two contacts,
							// and removeAll drops every equal entry from members.
							for (int i = 0; i < selectedMembers.size(); ++i)
							{
								toRemove.add(selectedMembers.valueAt(i));
							}
							
							if (ValueChecks.hasListItems(toRemove))
							{
								memberAdapter.members.removeAll(toRemove);
							}
						}
						
						membersFragment.memberAdapter.notifyDataSetChanged();
					}
					break;
				
				default:
					break;
			}
			
			// Finishing the mode makes the framework call onDestroyActionMode, which resets the
			// adapter and clears the selection.
			mode.finish();
			
			return true;
		}
		
		@Override
		public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
		{
			// Returning false tells the framework that the menu was not changed.
			return false;
		}
		
		@Override
		public final void onDestroyActionMode(final ActionMode mode)
		{
			isActionModeActive = false;
			
			if (membersFragment != null && membersFragment.isAdded())
			{
				// Hiding the controls and clearing selectedMembers leaves no stale selection for
				// the next action mode.
				membersFragment.memberAdapter.mode = SelectableContactsAdapter.AdapterMode.MODE_HIDDEN;
				membersFragment.memberAdapter.notifyDataSetChanged();
				membersFragment.selectedMembers.clear();
			}
		}
	}
}
