package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Wrapper for android.os.UserManager which is not available below API level 24.
 *
 */
public class DirectBootUtils {
  private static volatile boolean directBootAvailable = !isAvailable();

  @GuardedBy("DirectBootUtils.class")
  private static UserManager userManager;

  @GuardedBy("DirectBootUtils.class")
  private static boolean userUnlockedCached = false;

  private DirectBootUtils() {}

  /**
   * Check that API level is sufficient to support UserManager.
   *
   * @return true if API level is sufficient.
   */
  public static boolean isAvailable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  /**
   * Check if user is unlocked.
   *
   * @return true if user is unlocked.
   */
  public static boolean isUserUnlocked(Context context) {
    return !isAvailable() || checkUnlockedCached(context);
  }

  @TargetApi(24)
  @GuardedBy("DirectBootUtils.class")
  @RequiresApi(a = 24)
  private static boolean checkUserUnlocked(Context context) {

    for (int i = 1; i <= 2; ++i) {
      if (userManager == null) {
        userManager = context.getSystemService(UserManager.class);
      }
      if (userManager == null) {
        return true;
      }
      try {
        if (userManager.isUserUnlocked()
                || !userManager.isUserRunning(android.os.Process.myUserHandle())) {
          userManager = null;
          return true;
        }
        return false;
      } catch (NullPointerException e) {
        // Drop the cached UserManager and try again.
        userManager = null;
      }
    }

    return false;
  }

  @TargetApi(24)
  @RequiresApi(a = 24)
  private static boolean checkUnlockedCached(Context context) {
    if (directBootAvailable) {
      return true;
    }
    synchronized (DirectBootUtils.class) {
      if (directBootAvailable) {
        return true;
      }
      boolean unlocked = checkUserUnlocked(context);
      if (unlocked) {
        directBootAvailable = unlocked;
      }
      return unlocked;
    }
  }
}
