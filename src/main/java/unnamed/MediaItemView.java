/*
 * Declares the contract for a media item view. It is initialized with a MediaItem, creates view
 * holders, and reports whether it can handle or is handling a MediaEntry and whether it accepts a
 * filter. It saves and restores its state as a Parcelable, and its Listener receives item clicks
 * and item changes.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.view.ViewGroup;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface MediaItemView {
    void init(Context context, MediaItem item);

    ItemViewHolder createViewHolder(ViewGroup parent);

    boolean isActive();

    boolean canHandle(MediaEntry entry);

    boolean isHandling(MediaEntry entry);

    void setItem(MediaItem item, boolean immediately);

    void setListener(Listener listener);

    void setEnabledState(boolean enabled);

    boolean accepts(MediaFilter filter);

    int getCount();

    Parcelable saveState();

    /**
     * @param savedState a previously saved state
     */
    void restoreState(Parcelable savedState);

    interface Listener {

        boolean onItemClick(MediaItem mediaItem);

        void onItemChanged(MediaItem newItem, boolean byUser);

    }

}
