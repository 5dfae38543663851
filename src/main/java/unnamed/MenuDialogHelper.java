/*
 * Shows a MediaItem's menu as a list dialog and sends the dialog's key, click and dismiss events
 * back to that menu. showMenu registers a ListMenuPresenter on the menu, uses the presenter's
 * adapter as the dialog's list, and installs this helper as the click, key and dismiss listener.
 * The dialog and presenter fields it sets are read by the later callbacks, so those expect
 * showMenu to have run first. Presenter notifications dismiss the dialog and are passed on to the
 * optional callback.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;

final class MenuDialogHelper implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, MediaItemView.Listener {


    MediaItem menu;
    private MediaItemView.Listener callback;
    ListMenuPresenter listMenuPresenter;
    MenuAlertDialog dialog;


    public MenuDialogHelper(MediaItem menu) {
        this.menu = menu;
    }


    private void showMenu() {
        // Create the dialog builder and a list presenter for the menu.
        MediaItem menu = this.menu;
        MenuAlertDialog.Builder builder = new MenuAlertDialog.Builder(menu.context);
        this.listMenuPresenter = new ListMenuPresenter(builder.params.context, R.layout.abc_list_menu_item_layout);
        // With this helper as the presenter's callback, onItemChanged and onItemClick below
        // receive the presenter's notifications.
        this.listMenuPresenter.callback = this;

        // Construct the dialog.
        menu.addMenuPresenter(this.listMenuPresenter);
        builder.params.adapter = this.listMenuPresenter.getAdapter();
        builder.params.onClickListener = this;

        // Either apply a custom view or a standard icon/title.
        View customView = menu.customView;
        // A custom view on the menu takes the place of the standard icon and title.
        if (customView != null) {
            builder.params.view = customView;
        } else {
            builder.setIcon(menu.iconRes)
                    .setTitle(menu.titleRes);
        }

        // Finalize the dialog and show it.
        builder.setOnKeyListener(this);
        this.dialog = builder.create();
        this.dialog.setOnDismissListener(this);
        // Window attributes are changed after create() and before show(), so the dialog opens as
        // an attached-dialog window with FLAG_ALT_FOCUSABLE_IM added to its existing flags.
        WindowManager.LayoutParams lp = this.dialog.getWindow().getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        this.dialog.show();
    }




    @Override // DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Menu and Back close the menu in two phases: the first down press (repeat count 0) starts
        // tracking on the decor view's dispatcher state, and only a matching, uncanceled up that
        // is still tracked closes the menu. Any other key, and any Menu or Back event not consumed
        // here, goes to performShortcut with flags 0.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            // If the event was received and the key is pressed
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                Window window = this.dialog.getWindow();
                if (window != null) {
                    View decor = window.getDecorView();
                    if (decor != null) {
                        KeyEvent.DispatcherState ds = decor.getKeyDispatcherState();
                        if (ds != null) {
                            // Start tracking.
                            ds.startTracking(event, this);
                            // Returning true consumes the down event, so the up can be matched
                            // against it.
                            return true;
                        }
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                Window window = this.dialog.getWindow();
                if (window != null) {
                    View decor = window.getDecorView();
                    if (decor != null) {
                        KeyEvent.DispatcherState ds = decor.getKeyDispatcherState();
                        if (ds != null && ds.isTracking(event)) {

                            // Close the menu.
                            this.menu.closeMenu(true);
                            dialog.dismiss();

                            // Event has been handled.
                            return true;
                        }
                    }
                }
            }
        }

        // Otherwise, handle the event like usual.
        return this.menu.performShortcut(keyCode, event, 0);
    }

    private void setCallback(MediaItemView.Listener cb) {
        this.callback = cb;
    }

    private void dismissDialog() {
        if(this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Whatever route dismissed the dialog, the presenter is told to close the menu, passing true.
     */
    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        // Let the presenter close the menu.
        this.listMenuPresenter.onCloseMenu(this.menu, true);
    }


    @Override // MediaItemView.Listener
    public final void onItemChanged(MediaItem item, boolean unselect) {
        // The dialog closes when unselect is set or when the changed item is this menu itself; the
        // callback is notified in both cases.
        if ((unselect || item == this.menu) && this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.callback != null) {
            this.callback.onItemChanged(item, unselect);
        }
    }

    @Override // MediaItemView.Listener
    public final boolean onItemClick(MediaItem menu) {
        // With no callback set, the click is reported as unhandled.
        return this.callback != null && this.callback.onItemClick(menu);
    }


    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // which is the clicked list position, and the adapter item at that position is cast to
        // MediaSource, so the adapter must hold MediaSource items.
        ListAdapter adapter = this.listMenuPresenter.getAdapter();
        this.menu.performItemAction((MediaSource) adapter.getItem(which), null, 0);
    }


}
