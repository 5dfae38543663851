/*
 * Builds and shows a popup menu for a menu model, anchored either to a view or to a point the
 * caller chooses. getPopup creates the popup lazily and caches it, choosing a cascading popup when
 * the display's smaller side reaches a dimension resource and a dropdown popup otherwise. Settings
 * are copied into the popup at creation time; afterwards only forceShowIcon and the menu callback
 * are forwarded to an existing popup. When the popup is dismissed, the internal listener clears
 * the cache, so the next show builds a fresh popup, and then calls the public dismissListener.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

@PrefixScope(PrefixScope.Scope.LIBRARY_GROUP_PREFIX)
public class MenuPopupHelper implements ContactsCallback {
    /**
     * The side of the square touch rectangle, in dp, that is placed around a custom anchor point.
     */
    private static final int ANCHOR_SIZE_DP = 48;

    private final Context context;
    private final MediaItem menu;
    protected View anchorView;
    private final int popupStyleAttr;
    private final int popupStyleRes;
    private boolean forceShowIcon;
    private final boolean overlapAnchor;
    private MediaItemView.Listener menuCallback;
    private BaseMenuPopup popup;
    public PopupWindow.OnDismissListener dismissListener;
    /**
     * Copied into the popup only when the popup is created, so changing this field while a popup
     * exists does not affect that popup.
     */
    public int gravity = Gravity.START;

    public MenuPopupHelper(@NonNull Context context, @NonNull MediaItem menu, @NonNull View anchorView, boolean overlapAnchor, @AttrRes int popupStyleAttr, @StyleRes int popupStyleRes) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.overlapAnchor = overlapAnchor;
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
    }

    public MenuPopupHelper(@NonNull Context context, @NonNull MediaItem menu, @NonNull View anchorView, boolean overlapAnchor, @AttrRes int popupStyleAttr) {
        this(context, menu, anchorView, overlapAnchor, popupStyleAttr, 0);
    }

    private MenuPopupHelper(@NonNull Context context, @NonNull MediaItem menu, @NonNull View anchorView) {
        this(context, menu, anchorView, false, SupportR.attr.popupMenuStyle, 0);
    }

    /**
     * Leaves anchorView null, so show() throws and tryShow() returns false until anchorView is
     * assigned.
     */
    public MenuPopupHelper(@NonNull Context context, @NonNull MediaItem menu) {
        this(context, menu, null, false, SupportR.attr.popupMenuStyle, 0);
    }

    private void setOnDismissListener(@Nullable final PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private void setAnchorView(@NonNull final View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Also pushes the value to a popup that already exists, so it takes effect without rebuilding
     * the popup.
     */
    public final void setForceShowIcon(boolean forceShow) {
        this.forceShowIcon = forceShow;
        if (this.popup != null) {
            this.popup.setForceShowIcon(forceShow);
        }
    }

    private void setGravity(final int gravity) {
        this.gravity = gravity;
    }

    private int getGravity() {
        return this.gravity;
    }

    /**
     * Shows the menu popup anchored to the anchor view.
     *
     * @throws IllegalStateException if no anchor view is set
     */
    public final void show() {
        // Does nothing further when a popup is already showing. It throws only when there is no
        // anchor view.
        if (!tryShow()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }

    /**
     * Shows the menu popup at a custom anchor position.
     *
     * @param x Horizontal position of the custom anchor
     * @param y Vertical position of the custom anchor
     * @throws IllegalStateException if no anchor view is set
     */
    private void showAt(int x, int y) {
        if (!tryShowAt(x, y)) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }

    @NonNull
    public final BaseMenuPopup getPopup() {
        // The popup is built only once and reused until dismissal clears it.
        if (this.popup == null) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point displaySize = new Point();
            // On API 17 and above the real size includes the system bars; older versions fall back
            // to the app-usable size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(displaySize);
            } else {
                display.getSize(displaySize);
            }
            BaseMenuPopup popup;
            // For example, on a 1080x1920 display the smaller side is 1080. The popup is cascading
            // only if 1080 is at least the pixel value of the resource.
            boolean enoughRoom = Math.min(displaySize.x, displaySize.y) >= context.getResources().getDimensionPixelSize(SupportR.dimen.abc_cascading_menus_min_smallest_width);
            if (enoughRoom) {
                popup = new CascadingMenuPopup(this.context, this.anchorView, this.popupStyleAttr, this.popupStyleRes, this.overlapAnchor);
            } else {
                popup = new MenuDropdownPopup(this.context, menu, this.anchorView, this.popupStyleAttr, this.popupStyleRes, this.overlapAnchor);
            }
            // The menu, anchor, callback, icon flag and gravity are captured here. Later changes
            // to the anchor or gravity reach only a popup built after this one is dismissed.
            popup.setMenu(menu);
            popup.setOnDismissListener(this.internalDismissListener);
            popup.setAnchorView(this.anchorView);
            popup.setMenuCallback(this.menuCallback);
            popup.setForceShowIcon(this.forceShowIcon);
            popup.setDropDownGravity(this.gravity);
            this.popup = popup;
        }
        return this.popup;
    }

    /**
     * Returns true without showing again when a popup is already showing. Otherwise it shows a
     * non-modal popup at the anchor view with no custom position.
     */
    public final boolean tryShow() {
        if (isShowing()) {
            return true;
        } else if (anchorView == null) {
            return false;
        } else {
            showPopup(0, 0, false, false);
            return true;
        }
    }

    public final boolean tryShowAt(int x, int y) {
        if (isShowing()) {
            return true;
        } else if (anchorView == null) {
            return false;
        } else {
            // A custom-position show is always modal, unlike tryShow.
            showPopup(x, y, true, true);
            return true;
        }
    }

    @NonNull
    private BaseMenuPopup createPopup() {
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point displaySize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(displaySize);
        } else {
            display.getSize(displaySize);
        }
        BaseMenuPopup popup;
        boolean enoughRoom = Math.min(displaySize.x, displaySize.y) >= this.context.getResources().getDimensionPixelSize(SupportR.dimen.abc_cascading_menus_min_smallest_width);
        if (enoughRoom) {
            popup = new CascadingMenuPopup(this.context, this.anchorView, this.popupStyleAttr, this.popupStyleRes, this.overlapAnchor);
        } else {
            popup = new MenuDropdownPopup(this.context, this.menu, this.anchorView, this.popupStyleAttr, this.popupStyleRes, this.overlapAnchor);
        }
        popup.setMenu(this.menu);
        popup.setOnDismissListener(this.internalDismissListener);
        popup.setAnchorView(this.anchorView);
        popup.setMenuCallback(this.menuCallback);
        popup.setForceShowIcon(this.forceShowIcon);
        popup.setDropDownGravity(this.gravity);
        return popup;
    }

    /**
     * @param x                X coordinate of the custom anchor
     * @param y                Y coordinate of the custom anchor
     * @param useCustomAnchor  Position the popup at x, y (true) or not
     * @param modal            Passed to the popup's modal setting
     */
    private void showPopup(int x, int y, boolean useCustomAnchor, boolean modal) {
        final BaseMenuPopup popup = getPopup();
        popup.setModal(modal);
        if (useCustomAnchor) {
            // When the gravity resolves to the right edge for the anchor's layout direction, x is
            // moved left by the anchor's width.
            int hgrav = GravityUtils.resolveGravity(gravity,
                    ViewUtils.getLayoutDirection(anchorView)) & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (hgrav == Gravity.RIGHT) {
                x -= anchorView.getWidth();
            }
            popup.setHorizontalOffset(x);
            popup.setVerticalOffset(y);
            float density = this.context.getResources().getDisplayMetrics().density;
            // For example, at density 2.0 the value 48 dp becomes 96 px, so halfSize is 48 and the
            // anchor rectangle spans from x-48 to x+48 and from y-48 to y+48.
            int halfSize = (int) (ANCHOR_SIZE_DP * density / 2f);
            Rect anchor = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
            popup.anchorRect = anchor;
        }
        popup.refreshList();
    }

    @Override
    public final void onContactsLoaded() {
        // Dismissing runs the internal listener, which clears popup.
        if (isShowing()) {
            popup.dismiss();
        }
    }

    private final PopupWindow.OnDismissListener internalDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public final void onDismiss() {
            MenuPopupHelper.this.onDismiss2();
        }
    };

    /**
     * Clearing popup first makes isShowing return false and makes the next show build a new popup
     * before the external listener runs.
     */
    protected void onDismiss2() {
        this.popup = null;
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }
    }

    public final boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    @Override
    public final void onContactsUpdated(@Nullable final MediaItemView.Listener callback) {
        this.menuCallback = callback;
        if (this.popup != null) {
            this.popup.setMenuCallback(callback);
        }
    }

    private ListView getListView() {
        return getPopup().getListView();
    }
}
