/*
 * Schedules and cancels a PendingIntent broadcast through AlarmManager. Both methods log and
 * return at once when the context or the PendingIntent is null, and the request code constants are
 * public for callers that build those PendingIntents.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

public class DelayedBroadcast {
	public static final int REQUEST_CODE_1 = 12648761;
	public static final int REQUEST_CODE_2 = 12648762;
	public static final int REQUEST_CODE_3 = 12648763;
	public static final int REQUEST_CODE_4 = 12648765;
	public static final int REQUEST_CODE_5 = 12648766;

	/*
	* The alarm time is based on the elapsed time since boot, not on the device clock.
	*/
	public static void sendDelayed(Context context, PendingIntent broadcast, long authDelay) {
		if (context == null) {
			Logger.logError(DelayedBroadcast.class, "Sending delayed Broadcast failed because Context is null!");
			return;
		}
		if (broadcast == null) {
			Logger.logError(DelayedBroadcast.class, "Sending delayed Broadcast failed because PendingIntent is null!");
			return;
		}
		// Example: with an authDelay of 5000 and elapsedRealtime at 100000, the alarm is set for
		// 105000, five seconds from now.
		long time = authDelay + SystemClock.elapsedRealtime();
		DeviceUtils.setExactAlarm2((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), time, broadcast);
	}

	public static void cancelDelayed(Context context, PendingIntent broadcast) {
		if (context == null) {
			Logger.logError(DelayedBroadcast.class, "Sending delayed Broadcast failed because Context is null!");
			return;
		}
		if (broadcast == null) {
			Logger.logError(DelayedBroadcast.class, "Sending delayed Broadcast failed because PendingIntent is null!");
			return;
		}
		// AlarmManager.cancel removes alarms whose PendingIntent matches the given one, and a null
		// service skips the cancel.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.cancel(broadcast);
		}
	}
}
