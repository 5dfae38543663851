package unnamed;

import android.os.Binder;

public final class CallingIdentityRunner {
  /**
   * Executes the provided {@link ResultSupplier#get()} method. If a {@link SecurityException} is
   * triggered during the execution, retry the method after calling <code>
   * Binder.clearCallingIdentity()</code>, restoring the calling identity afterwards.
   */
  public static <V> V runWithCleared(ResultSupplier<V> supplier) {
    try {
      return supplier.get();
    } catch (SecurityException e) {
      long token = Binder.clearCallingIdentity();
      try {
        return supplier.get();
      } finally {
        Binder.restoreCallingIdentity(token);
      }
    }
  }
}
