/*
 * Interface that builds the tab View shown at a given position index.
 */
package unnamed;

import android.view.View;

public interface EmojiTabProvider {
    View createTab(int position);
}
