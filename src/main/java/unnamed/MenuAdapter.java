package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

import java.util.ArrayList;

/** An adapter that acts as a bridge between a menu and the views for each item in the visible portion of the menu. */
@PrefixScope( PrefixScope.Scope.LIBRARY_GROUP_PREFIX )
public final class MenuAdapter extends BaseAdapter
{
	boolean forceShowIcon;
	/** The current menu for the adapter to be bound to. */
	public MediaItem menu;
	/** The root layout res id to be inflated for each menu item view. */
	private final int itemLayoutRes;
	/** Whether the alternate menu is being used for this adapter. */
	private final boolean useAlternateList;
	/** The inflater used to inflate the menu item views. */
	private final LayoutInflater inflater;
	/** The index of the item to be hidden. */
	private int selectedIndex = -1;
	
	public MenuAdapter( MediaItem menu, LayoutInflater inflater, boolean useAlternateList, int itemLayoutRes )
	{
		this.useAlternateList = useAlternateList;
		this.inflater = inflater;
		this.menu = menu;
		this.itemLayoutRes = itemLayoutRes;
		updateSelectedIndex();
	}
	
	
	private boolean getForceShowIcon()
	{
		return forceShowIcon;
	}
	private void setForceShowIcon( boolean forceShowIcon )
	{
		this.forceShowIcon = forceShowIcon;
	}
	
	@Override
	public final Object getItem( int position )
	{
		return getItemAt( position );
	}
	
	@Override
	public final int getCount()
	{
		ArrayList items;
		if ( useAlternateList )
		{
			items = menu.getAlternateItems();
		}
		else
		{
			items = menu.getItems();
		}
		
		if ( selectedIndex < 0 )
		{
			return items.size();
		}
		// One fewer than the list size, because the hidden item is not shown.
		return items.size() - 1;
	}
	
	private MediaItem getMenu()
	{
		return menu;
	}
	
	public final MediaSource getItemAt( int position )
	{
		ArrayList items;
		if ( useAlternateList )
		{
			items = menu.getAlternateItems();
		}
		else
		{
			items = menu.getItems();
		}
		
		// skip over the hidden item
		if ( selectedIndex >= 0 && position >= selectedIndex )
		{
			// Shifts positions past the hidden item, e.g. with index 2 hidden, position 2 shows
			// item 3.
			position++;
		}
		
		return (MediaSource)items.get( position );
	}
	
	@Override
	public final long getItemId( int position )
	{
		return position;
	}
	
	@Override
	public final View getView( int position, View convertView, ViewGroup parent )
	{
		View itemView = convertView;
		if ( convertView == null )
		{
			itemView = inflater.inflate( itemLayoutRes, parent, false );
		}
		
		int groupId = getItemAt( position ).getGroupId();
		// The first row uses its own group, so a divider never appears above it.
		int previousGroupId = position - 1;
		if ( previousGroupId >= 0 )
		{
			previousGroupId = getItemAt( previousGroupId ).getGroupId();
		}
		else
		{
			previousGroupId = groupId;
		}
		
		// The inflated layout must be both a ListMenuItemView and an ItemViewHolder.ItemView, or
		// these casts throw.
		ListMenuItemView listItemView = (ListMenuItemView)itemView;
		boolean groupDividerEnabled;
		if ( menu.isGroupDividerEnabled() )
		{
			if ( groupId != previousGroupId )
			{
				groupDividerEnabled = true;
			}
			else
			{
				groupDividerEnabled = false;
			}
		}
		else
		{
			groupDividerEnabled = false;
		}
		
		listItemView.setGroupDividerEnabled( groupDividerEnabled );
		ItemViewHolder.ItemView boundView = (ItemViewHolder.ItemView)itemView;
		// This only ever turns the flag on and never turns it off.
		if ( forceShowIcon )
		{
			listItemView.setForceShowIcon( true );
		}
		
		MediaSource item = getItemAt( position );
		boundView.bindItemData( item );
		return itemView;
	}
	
	/**
	 * Computes the selected item (if there is one) that should be hidden.
	 */
	private void updateSelectedIndex()
	{
		MediaSource selectedItem = menu.selectedItem;
		if ( selectedItem != null )
		{
			// The hidden index is searched in the alternate list whichever list this adapter
			// shows.
			ArrayList items = menu.getAlternateItems();
			int count = items.size();
			
			for ( int i = 0; i < count; i++ )
			{
				// Matches by identity, not by equals.
				if ( (MediaSource)items.get( i ) == selectedItem )
				{
					selectedIndex = i;
					return;
				}
			}
		}
		selectedIndex = -1;
	}
	
	@Override
	public final void notifyDataSetChanged()
	{
		// Recompute first so that the new count and positions already account for the hidden item.
		updateSelectedIndex();
		super.notifyDataSetChanged();
	}
}
