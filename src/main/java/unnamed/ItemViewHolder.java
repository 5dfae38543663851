/*
 * Contract for a holder that is initialized with a MediaItem and reports its window animations.
 * The nested contract covers a view that binds MediaSource data and sets its check, enable, icon,
 * shortcut and title state.
 */
package unnamed;

import android.graphics.drawable.Drawable;

@PrefixScope(PrefixScope.Scope.LIBRARY_GROUP_PREFIX)
public interface ItemViewHolder {
    interface ItemView{
        boolean prefersCondensedTitle();
        void bindItemData(MediaSource item);
        boolean isChecked();

        MediaSource getItemData();

        void setCheckable(boolean checkable);
        void setChecked(boolean checked);
        void setEnabled(boolean enabled);
        void setIcon(Drawable icon);
        void setShortcut(boolean shortcut);
        void setTitle(CharSequence title);
    }

    int getWindowAnimations();

    void initialize(MediaItem item);
}
