/*
 * When its URI changes, drops a ProviderConfigurationCache's loaded map and calls
 * FlagsCache.invalidateAll. The clearing takes the cache's lock, so a load already in progress
 * finishes first and cannot overwrite the cleared value.
 */
package unnamed;

import android.database.ContentObserver;

final class ProviderObserver extends ContentObserver {
  private final ProviderConfigurationCache cache;

  ProviderObserver(ProviderConfigurationCache cache) {
    super(null);
    this.cache = cache;
  }

  @Override
  public final void onChange(boolean selfChange) {
    ProviderConfigurationCache cache = this.cache;
    synchronized (cache.lock) {
      cache.valueCache = null;
      FlagsCache.invalidateAll();
    }
    synchronized (cache) {
      for (Object listener : cache.listeners) {
      }
    }
  }
}
