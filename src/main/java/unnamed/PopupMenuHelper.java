/*
 * Wraps a single PopupMenu on the anchor view. The caller assigns the listener and calls inflate
 * before show, and may change menu in between. Every item click is passed to whatever listener the
 * public field holds at that moment.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.vtr.softphone.R;

/**
 * The dialpad's overflow menu: a PopupMenu on the anchor view whose item clicks go to
 * onMenuItemSelectedListener. Subclasses may prune {@link #menu} in show() before it opens.
 */
public class PopupMenuHelper {

    private final PopupMenu popupMenu;
    public final Menu menu;
    public OnMenuItemSelectedListener onMenuItemSelectedListener;

    public PopupMenuHelper(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
        menu = popupMenu.getMenu();
        // With no listener set, the click returns false, so the item is not consumed. The field is
        // read at click time, so a listener assigned after construction still takes effect.
        popupMenu.setOnMenuItemClickListener(item ->
                onMenuItemSelectedListener != null && onMenuItemSelectedListener.onMenuItemSelected(item));
    }

    /**
     * MenuInflater adds items rather than replacing them, so a second call lists every option
     * twice.
     */
    public void inflate() {
        popupMenu.getMenuInflater().inflate(R.menu.dialpad_options, menu);
    }

    public View.OnTouchListener getDragToOpenListener() {
        return popupMenu.getDragToOpenListener();
    }

    public void show() {
        popupMenu.show();
    }

    public interface OnMenuItemSelectedListener {
        boolean onMenuItemSelected(MenuItem item);
    }
}
