/*
 * Keeps one cache per content URI holding all key/value rows read from that provider, and serves
 * single keys to ValueProvider callers. getInstance creates the cache and registers a
 * ProviderObserver on the URI. getFlags loads the whole table on first use and keeps it in
 * valueCache until the observer clears it; the observer also calls FlagsCache.invalidateAll.
 * Queries run with disk-read StrictMode checks lifted and, after a SecurityException, are retried
 * with the Binder identity cleared. clearInstances unregisters every observer and empties the
 * registry.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProviderConfigurationCache implements ValueProvider {
  /** Mapping from Uri to ProviderConfigurationCache instance. */
  @GuardedBy("ConfigurationContentLoader.class")
  private static final Map<Uri, ProviderConfigurationCache> instances = new ArrayMap<>();

  /**
   * Column order matters: fetchFlags reads index 0 as the key and index 1 as the value.
   */
  private static final String[] projection = new String[] {"key", "value"};

  private final ContentResolver resolver;

  private final Uri uri;
  private final ContentObserver observer = new ProviderObserver(this);
  final Object lock = new Object();
  @GuardedBy("this")
  final List<ConfigurationListener> listeners = new ArrayList<>();
  /**
   * Volatile so getFlags can read it without the lock; null means either not yet loaded or cleared
   * by the observer.
   */
  volatile Map<String, String> valueCache;

  private ProviderConfigurationCache(ContentResolver resolver, Uri uri) {
    this.resolver = resolver;
    this.uri = uri;
    // false means only changes to this exact URI notify, not changes to its descendants.
    resolver.registerContentObserver(uri, false, observer);
  }

  /**
   * There is only one instance for every uri; the constructor is private and instances are
   * obtained through getInstance(ContentResolver, Uri).
   */
  public static ProviderConfigurationCache getInstance(ContentResolver resolver, Uri uri) {
    synchronized (ProviderConfigurationCache.class) {
      ProviderConfigurationCache cache = instances.get(uri);

      if (cache == null) {
        try {
          cache = new ProviderConfigurationCache(resolver, uri);
        } catch (SecurityException e) {
          // If registering the observer throws SecurityException, cache is still null, so null is
          // returned and nothing is stored; a later call tries again.
          return cache;
        }
        try {
          instances.put(uri, cache);
        } catch (SecurityException e) {
          return cache;
        }
      }

      return cache;
    }
  }

  /**
   * Retrieves the entire set of key-value pairs; empty if they cannot be read. A failed read is
   * not cached.
   */
  public final Map<String, String> getFlags() {
    Map<String, String> values = valueCache;
    // Double-checked under lock so that concurrent first callers share a single query; a null from
    // fetchFlags leaves valueCache null.
    if (values == null) {
      synchronized (lock) {
        values = valueCache;
        if (values == null) {
          values = fetchFlags();
          valueCache = values;
        }
      }
    }
    if (values != null) {
      return values;
    }
    return Collections.emptyMap();
  }

  /** Invalidate all the cached data. */
  private void invalidate() {
    synchronized (lock) {
      valueCache = null;
      FlagsCache.invalidateAll();
    }
    synchronized (this) {
      for (Object listener : listeners) {
      }
    }
  }

  private Map<String, String> fetchFlags() {
    // The provider query may read disk on this thread; the previous policy is restored in finally
    // whether the query succeeds or not.
    StrictMode.ThreadPolicy tp = StrictMode.allowThreadDiskReads();
    try {
      return CallingIdentityRunner.runWithCleared(
          () -> {
            Cursor cursor =
                resolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null);
            if (cursor == null) {
              return Collections.emptyMap();
            }
            try {
              int count = cursor.getCount();
              if (count == 0) {
                return Collections.emptyMap();
              }
              Map<String, String> values;
              // Up to 256 rows go into a compact ArrayMap. Larger results use a HashMap with
              // capacity equal to the row count and load factor 1: for 1000 rows, the table has
              // 1024 buckets and a threshold of 1024, so filling it never resizes.
              if (count <= 256) {
                values = new ArrayMap<>(count);
              } else {
                // figure out the size to avoid rehashes
                values = new HashMap<>(count, 1f);
              }
              // If a key appears in more than one row, the value from the later row wins.
              while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
              }
              return values;
            } finally {
              cursor.close();
            }
          });
    } catch (SecurityException | SQLiteException | IllegalStateException e) {
      // Returns null rather than an empty map, so getFlags does not keep the failure.
      return null;
    } finally {
      StrictMode.setThreadPolicy(tp);
    }
  }

  /** Clear the mapping from Uri to ProviderConfigurationCache instance. */
  synchronized static void clearInstances() {
    // A static synchronized method locks the class, the same monitor getInstance uses, so no cache
    // is added during the loop.
    for (ProviderConfigurationCache cache : instances.values()) {
      cache.resolver.unregisterContentObserver(cache.observer);
    }
    instances.clear();
  }

  @Override
  public final Object getValue(String key) {
    // Null when the key is absent or when the provider could not be read.
    return getFlags().get(key);
  }
}
