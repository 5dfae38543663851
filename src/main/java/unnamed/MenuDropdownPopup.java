/*
 * Shows a menu's items in a drop-down window anchored to a view and keeps that window tied to the
 * anchor. Showing the window wires item clicks, menu-key handling, a global layout listener and an
 * attach listener to the anchor. It also measures the content width once, optionally adds a
 * disabled title header, and then sets the adapter. Dismissal marks the instance as done, closes
 * the menu and detaches both listeners, so an instance is shown at most once. Sub-menus open in a
 * new popup placed from this window's offsets.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

final class MenuDropdownPopup extends MenuPopupBase
        implements View.OnKeyListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener, MediaItemView {

    private static final int itemLayout = CompatRes.layout.abc_popup_menu_item_layout;

    final MenuPopupWindow popup;

    private final Context context;
    private final MediaItem menu;
    private final MenuAdapter adapter;
    /**
     * Passed to the adapter and to sub-menu popups; setForceShowIcon later changes only the
     * adapter's value.
     */
    private final boolean forceShowIcon;
    /**
     * The constructor's fourth and fifth arguments are stored as these offsets and handed to both
     * this window and any sub-menu popup.
     */
    private final int xOffset;
    private final int yOffset;
    private final int maxWidth;
    private int dropDownGravity = 0;

    private View anchorView;
    /**
     * The anchor in use while showing; setAnchorView changes only anchorView and does not move an
     * open window.
     */
    View shownAnchor;
    /**
     * Null until the first show, and that null decides whether the layout listener still needs
     * registering.
     */
    ViewTreeObserver treeObserver;
    private PopupWindow.OnDismissListener dismissListener;
    private Listener callback;

    /**
     * Set on dismissal and never cleared, so afterwards isShowing stays false and tryShow always
     * fails.
     */
    private boolean dismissed;
    private boolean measured;
    /**
     * Width from the first measurement, reused until setEnabledState clears measured.
     */
    private int contentWidth;
    private boolean showTitle;

    public MenuDropdownPopup(Context context, MediaItem menu, View anchorView,
                             int popupStyleAttr, int popupStyleRes, boolean overflowOnly) {
        this.context = context;
        this.menu = menu;
        this.forceShowIcon = overflowOnly;

        final LayoutInflater inflater = LayoutInflater.from(context);
        adapter = new MenuAdapter(menu, inflater, this.forceShowIcon, itemLayout);

        this.xOffset = popupStyleAttr;
        this.yOffset = popupStyleRes;

        final Resources res = context.getResources();
        final int widthPixels = res.getDisplayMetrics().widthPixels;
        // The width cap is the larger of half the screen width and the preference-dialog
        // dimension; with a 1080 px screen and a 400 px dimension, the cap is 540 px.
        maxWidth = Math.max(widthPixels / 2, res.getDimensionPixelSize(CompatRes.dimen.abc_config_prefDialogWidth));

        this.anchorView = anchorView;
        popup = new MenuPopupWindow(this.context, this.xOffset, this.yOffset);
        menu.addPresenter(this, context);
    }

    @Override public boolean isShowing()
    {
        return !dismissed && popup.popupWindow.isShowing();
    }

    @Override public void show()
    {
        if (!tryShow()) {
            throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
        }
    }

    private boolean tryShow()
    {
        // A window that is already visible counts as success; a dismissed instance or a missing
        // anchor fails, and show turns that failure into an exception.
        if (isShowing()) return true;
        if (dismissed || anchorView == null) return false;

        shownAnchor = anchorView;
        popup.setOnItemClickListener(this);
        popup.menuPopup = this;
        popup.prepare();

        // Only the first show adds the global layout listener; later calls just refresh the
        // observer reference.
        final boolean addGlobalListener = treeObserver == null;
        treeObserver = shownAnchor.getViewTreeObserver();

        if (addGlobalListener) {
            treeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }

        shownAnchor.addOnAttachStateChangeListener(attachStateListener);
        popup.anchorView = shownAnchor;
        popup.dropDownGravity = dropDownGravity;

        // Measuring walks the adapter's items, so it is done once, capped at maxWidth, and reused.
        if (!measured) {
            contentWidth = measureContentWidth(adapter, null, context, maxWidth);
            measured = true;
        }

        popup.setContentWidth(contentWidth);
        popup.buildContent();
        popup.setAnimationStyle(animationStyle);
        popup.show();

        final ListView listView = popup.listView;
        listView.setOnKeyListener(this);

        // The title header is inflated into the list view, disabled and added as a non-selectable
        // header before the adapter is set.
        if (showTitle && menu.title != null) {
            final FrameLayout titleItemView = (FrameLayout) LayoutInflater.from(context).inflate(
                    CompatRes.layout.abc_popup_menu_header_item_layout, listView, false);
            final TextView titleView = (TextView) titleItemView.findViewById(android.R.id.title);

            if (titleView != null) {
                titleView.setText(menu.title);
            }

            titleItemView.setEnabled(false);
            listView.addHeaderView(titleItemView, null, false);
        }

        popup.setAdapter(adapter);
        popup.show();

        return true;
    }

    @Override public void dismiss()
    {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    @Override public void onDismiss()
    {
        // Marked first so that isShowing reports false from here on, including to the listeners
        // notified below.
        dismissed = true;
        menu.close();

        if (treeObserver != null) {
            // Listeners cannot be removed through an observer that is no longer alive, so the
            // anchor's current observer is fetched instead.
            if (!treeObserver.isAlive()) {
                treeObserver = shownAnchor.getViewTreeObserver();
            }

            treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            treeObserver = null;
        }

        shownAnchor.removeOnAttachStateChangeListener(attachStateListener);

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override public void setForceShowIcon(boolean forceShowIcon)
    {
        adapter.forceShowIcon = forceShowIcon;
    }

    @Override public void setEnabledState(boolean state)
    {
        // Clearing measured forces the next show to measure the width again, and the adapter
        // refresh redraws the items.
        measured = false;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override public void restoreState(Parcelable state)
    {
        // Do nothing
    }

    @Override public Parcelable saveState()
    {
        return null;
    }

    @Override public void setListener(Listener listener)
    {
        callback = listener;
    }

    /**
     * Opens a sub-menu that has visible items in its own popup. This popup's dismiss listener
     * moves to the sub-popup and is cleared here, so it fires when the sub-menu closes. Returns
     * false if the sub-menu has no visible items or its popup does not show.
     */
    @Override public boolean accepts(MediaFilter subMenu)
    {
        if (subMenu.hasVisibleItems()) {
            SubMenuPopup subPopup = new SubMenuPopup(context, subMenu, shownAnchor,
                    forceShowIcon, xOffset, yOffset);
            subPopup.setCallback(callback);
            subPopup.setForceShowIcon(MenuPopupBase.shouldPreserveIconSpacing(subMenu));
            subPopup.onDismissListener = dismissListener;
            dismissListener = null;

            menu.setIconsVisible(false);

            final int xOffset = popup.horizontalOffset;
            final int yOffset = popup.getVerticalOffset();
            // Gravity is resolved against the anchor's layout direction, so START becomes RIGHT in
            // right-to-left layouts; with a horizontal offset of 10 and a 200 px anchor, a
            // right-aligned sub-menu opens at x 210.
            final int absoluteGravity = Gravity.getAbsoluteGravity(dropDownGravity,
                    ViewUtils.getLayoutDirection(anchorView));

            // With right gravity the submenu is aligned to the anchor's right edge
            if (subPopup.tryShow((absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                    ? xOffset + anchorView.getWidth() : xOffset, yOffset)) {
                if (callback != null) {
                    callback.onSubMenuSelected(subMenu);
                }

                return true;
            }
        }

        return false;
    }

    @Override public void setItem(MediaItem menu)
    {
        // Do nothing
    }

    @Override public void setItem(MediaItem menu, boolean clear)
    {
        // Changes to other menus are ignored; for this menu the window closes before the callback
        // is told.
        if (menu != this.menu) return;
        dismiss();
        if (callback != null) callback.onItemChanged(menu, clear);
    }

    @Override public boolean isActive()
    {
        return false;
    }

    @Override public void setAnchorView(View anchor)
    {
        anchorView = anchor;
    }

    @Override public void setDropDownGravity(int gravity)
    {
        dropDownGravity = gravity;
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only the release of the menu key closes the popup; other keys fall through to the list.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }

        return false;
    }

    @Override public void setOnDismissListener(PopupWindow.OnDismissListener listener)
    {
        dismissListener = listener;
    }

    @Override public ListView getListView()
    {
        return popup.listView;
    }

    @Override public void setHorizontalOffset(int x)
    {
        popup.horizontalOffset = x;
    }

    @Override public void setVerticalOffset(int y)
    {
        popup.setVerticalOffset(y);
    }

    @Override public void setShowTitle(boolean showTitle)
    {
        this.showTitle = showTitle;
    }

    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout()
        {
            // Modal windows are left alone; otherwise a missing or hidden anchor dismisses the
            // popup, and a visible anchor re-shows it after the layout pass.
            if (isShowing() && !popup.modal) {
                final View anchor = shownAnchor;
                if (anchor == null || !anchor.isShown()) {
                    dismiss();
                }
                else {
                    popup.show();
                }
            }
        }
    };

    private final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {

        @Override public void onViewAttachedToWindow(View v)
        {
        }

        @Override public void onViewDetachedFromWindow(View v)
        {
            // When the anchor leaves its window, the layout listener is removed through a live
            // observer and this listener unregisters itself.
            if (treeObserver != null) {
                if (!treeObserver.isAlive()) {
                    treeObserver = v.getViewTreeObserver();
                }

                treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            }

            v.removeOnAttachStateChangeListener(this);
        }
    };
}
