/*
 * Serves single Gservices string values to ValueProvider callers through GservicesStore, using one
 * process-wide loader. getInstance builds that loader once. If jb.a returns 0 for the permission
 * string, the loader keeps the Context and registers a GservicesChangeObserver on
 * GservicesStore.contentUri; otherwise it is a disconnected loader whose reads return null. Each
 * read runs through CallingIdentityRunner, and reset unregisters the observer and drops the
 * instance so the next getInstance rebuilds it.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;

import javax.annotation.Nullable;

final class GservicesLoader implements ValueProvider {

  @Nullable
  final Context context;

  @Nullable
  private final ContentObserver observer;

  @GuardedBy("GservicesLoader.class")
  private static GservicesLoader instance;

  static GservicesLoader getInstance(Context context) {
    synchronized (GservicesLoader.class) {
      if (instance == null) {
        boolean hasPermission =
                jb.a(context, "com.google.android.providers.gsf.permission.READ_GSERVICES")
                        == 0;
        // The choice is made once, so a change in jb.a's answer takes effect only after reset.
        instance = hasPermission ? new GservicesLoader(context) : new GservicesLoader();
      }
      return instance;
    }
  }

  private GservicesLoader(Context context) {
    this.context = context;
    observer = new GservicesChangeObserver();

    // The true argument also watches descendant URIs, so a change under contentUri triggers the
    // observer as well.
    context.getContentResolver().registerContentObserver(GservicesStore.contentUri, true, observer);
  }

  private GservicesLoader() {
    this.context = null;
    this.observer = null;
  }

  /** Basic query mechanism. */
  private String queryResolver(String name) {
    return GservicesStore.getString(context.getContentResolver(), name);
  }

  /** Read gservice. Returns null if the name can not be found or the loader is disconnected. */
  private String readGservice(String name) {
    if (context == null) {
      return null;
    }
    try {
      // runWithCleared repeats the read with the Binder identity cleared if the first attempt
      // throws SecurityException. An IllegalStateException, or a SecurityException from that
      // retry, is caught below and results in null.
      return (String) CallingIdentityRunner.runWithCleared(new GservicesReadTask(this, name));
    } catch (IllegalStateException | SecurityException e) {
      String message = "Unable to read GServices for: ";
      name = String.valueOf(name);
      if (name.length() != 0) {
        message.concat(name);
      } else {
        new String(message);
      }
      // Pass through to return null as the contract of this method suggest
    }
    return null;
  }

  /** Unregisters the observer and clears the shared instance. */
  static synchronized void reset() {
    // A disconnected loader has neither context nor observer, so only a connected one is
    // unregistered.
    if (instance != null && instance.context != null && instance.observer != null) {
      instance.context.getContentResolver().unregisterContentObserver(instance.observer);
    }
    instance = null;
  }

  @Override
  public final Object getValue(String str) {
    return readGservice(str);
  }
}
