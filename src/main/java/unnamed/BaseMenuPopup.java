/*
 * Base for popup menus that show a MediaItem menu through a MenuAdapter list. The MediaItemView
 * and ListContainer methods are fixed to inert answers: init does nothing, canHandle and
 * isHandling report false, getCount is zero and createViewHolder throws, so subclasses supply only
 * the popup settings. Item clicks unwrap the adapter and hand the clicked MenuItem back to its
 * menu, and static helpers measure item widths and look for visible icons.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

public abstract class BaseMenuPopup implements AdapterView.OnItemClickListener, MediaItemView, ListContainer {

    Rect anchorRect;

    private void setAnchorRect(final Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    private Rect getAnchorRect() {
        return anchorRect;
    }

    BaseMenuPopup() {
    }

    @Override public final void init(@NonNull final Context context, @KeyLookup final MediaItem rootMenu) {
    }

    @Override
    public final boolean canHandle(final MediaSource source) {
        return false;
    }

    @Override
    public final boolean isHandling(final MediaSource source) {
        return false;
    }

    @Override
    public final int getCount() {
        return 0;
    }

    @Override
    public final ItemViewHolder createViewHolder(final ViewGroup viewGroup) {
        // Popups draw their own list, so any caller that tries to build holders through this
        // interface fails at once.
        throw new UnsupportedOperationException("MenuPopups manage their own views");
    }

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener dismissListener);

    public abstract void setHorizontalOffset(int x);

    public abstract void setVerticalOffset(int y);

    public abstract void setAnchorView(View anchor);

    public abstract void setDropDownGravity(int gravity);

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void setMenu(MediaItem menu);

    public abstract void setModal(boolean isModal);

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The list may wrap the MenuAdapter in a HeaderViewListAdapter; getMenuAdapter strips that
        // wrapper, while the item is still read from the outer adapter, whose positions count
        // header rows.
        final ListAdapter adapter = (ListAdapter) parent.getAdapter();
        final MenuAdapter menuAdapter = getMenuAdapter(adapter);

        final MenuItem item = (MenuItem) adapter.getItem(position);
        // Passes 0 when shouldAlignRight returns true, the default, and 4 otherwise.
        menuAdapter.menu.performItemAction(item, this, shouldAlignRight() ? 0 : 4);
    }

    /**
     * Selects the flag passed along when a clicked item is performed.
     */
    protected boolean shouldAlignRight() {
        // Overriding this to return false makes onItemClick pass 4 instead of 0.
        return true;
    }

    /**
     * Measures the width of the given list adapter's content and returns that width.
     *
     * @param adapter    the list adapter to measure
     * @param parent     a parent view to get layout parameters
     * @param context    the context used to obtains layout parameters
     * @param maxAllowed maximum allowed width
     * @return the measured content width
     */
    protected static int measureContentWidth(
            ListAdapter adapter, ViewGroup parent, Context context, final int maxAllowed) {
        int width = 0;
        View itemView = null;
        int itemType = 0;

        // UNSPECIFIED specs let each item report its natural width with no limit.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A convertView may only be reused for the same view type, so on a type change the
            // cached view is dropped and getView inflates a fresh one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // With no parent given, one throwaway FrameLayout is made and reused for all later
            // items, so getView has a parent to build layout params from.
            if (parent == null) {
                parent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();
            // Returns early once any item reaches the cap: widths 120 then 300 with maxAllowed 250
            // give 250 without measuring the rest. Otherwise the widest item wins, and an empty
            // adapter gives 0.
            if (itemWidth >= maxAllowed) {
                return maxAllowed;
            } else if (itemWidth > width) {
                width = itemWidth;
            }
        }

        return width;
    }

    /**
     * Unwrap the wrapped {@link MenuAdapter} from an adapter
     *
     * @param adapter an input adapter
     * @return an unwrapped menu adapter
     */
    protected static MenuAdapter getMenuAdapter(final ListAdapter adapter) {
        // Only one level of wrapping is removed; an adapter that is neither a MenuAdapter nor a
        // header wrapper around one makes the cast throw ClassCastException.
        if (adapter instanceof HeaderViewListAdapter) {
            return (MenuAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        return (MenuAdapter) adapter;
    }

    /**
     * Determine whether a menu has a visible item that has an icon
     *
     * @return true if there is a visible icon within the menu
     */
    protected static boolean hasVisibleIcons(final MediaItem menu) {
        boolean hasIcons = false;
        // Hidden items are ignored even when they have an icon; the loop stops at the first
        // visible one with an icon, and an empty menu gives false.
        for (int i = 0, count = menu.size(); i < count; i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getIcon() != null) {
                hasIcons = true;
                break;
            }
        }
        return hasIcons;
    }
}
