/*
 * Wraps a cursor and exposes the cross-process window methods of the AbstractWindowedCursor found
 * beneath it. Window filling, clearing and moves all go straight to that inner cursor rather than
 * through the wrapper chain.
 */
package unnamed;

import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

@Keep
public final class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor {
    private AbstractWindowedCursor windowedCursor;

    @Keep
    public WindowedCursorWrapper(Cursor cursor) {
        super(cursor);
        // Unwrap at most ten wrapper layers to reach the windowed cursor.
        Cursor inner = cursor;
        // Each pass peels off one CursorWrapper. For example, two wrappers around a windowed
        // cursor end the loop on the third pass. A chain deeper than ten still ends on a wrapper
        // and is rejected below.
        for (int i = 0; i < 10; i++) {
            if (!(inner instanceof CursorWrapper)) {
                break;
            }
            inner = ((CursorWrapper) inner).getWrappedCursor();
        }
        if (inner instanceof AbstractWindowedCursor) {
            this.windowedCursor = (AbstractWindowedCursor) inner;
            return;
        }
        String name = String.valueOf(inner.getClass().getName());
        // Any innermost type other than AbstractWindowedCursor fails construction, with its class
        // name in the message.
        throw new IllegalArgumentException(name.length() != 0 ? "Unknown type: ".concat(name) : new String("Unknown type: "));
    }

    @Override
    @Keep
    public final CursorWindow getWindow() {
        return this.windowedCursor.getWindow();
    }

    @Keep
    public final void clearWindow() {
        // Passes null to setWindow, dropping the inner cursor's current window.
        this.windowedCursor.setWindow(null);
    }

    @Override
    @Keep
    public final void fillWindow(int i, CursorWindow cursorWindow) {
        this.windowedCursor.fillWindow(i, cursorWindow);
    }

    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        return this.windowedCursor.onMove(oldPosition, newPosition);
    }

    /**
     * Returns the unwrapped windowed cursor, not the cursor given to the constructor, so any
     * intermediate wrappers are bypassed.
     */
    @Override
    public final Cursor getWrappedCursor() {
        return this.windowedCursor;
    }
}
