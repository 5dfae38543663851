/*
 * On each change notification, calls FlagsCache.invalidateAll; with no Handler, onChange runs on
 * the notifying thread.
 */
package unnamed;

import android.database.ContentObserver;

final class GservicesChangeObserver extends ContentObserver {
  GservicesChangeObserver() {
    super(null);
  }

  @Override
  public final void onChange(boolean selfChange) {
    FlagsCache.invalidateAll();
  }
}
