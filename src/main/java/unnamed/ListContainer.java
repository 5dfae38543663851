/*
 * Contract for a view that owns a refreshable list with an empty state.
 */
package unnamed;

import android.widget.ListView;

@PrefixScope(scope = PrefixScope.Scope.LIBRARY_GROUP_PREFIX)
public interface ListContainer {
    void refreshList();

    ListView getListView();

    void showEmptyState();

    boolean isEmpty();
}
