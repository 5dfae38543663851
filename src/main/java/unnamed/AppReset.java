/*
 * Resets the app to a fresh state in two steps. clearGlobals empties in-memory singletons and
 * caches and drops the static UserSession and AppModeManager instances. clearAppData resets
 * preferences, posts a service stop event, clears the database tables, deletes plain files in
 * internal storage folders and removes notification channels.
 */
package unnamed;

import android.content.Context;

import com.bribevik.utils.events.ServiceEvent;

import java.io.File;

public class AppReset {

	public static void clearGlobals() {
		Logger.logError(AppReset.class, "Clearing Globals...");

		AccountManager2 accMan = AccountManager2.getInstance();
		// Collections and flags are cleared and the instance is unregistered from the event bus,
		// leaving it reusable and idle.
		accMan.reset();

		ContactStore.getInstance().reset();
		CallLogCounter.clear();
		CallLogCounter.clear();
		BillingCache.reset();
		ContactFilter2.getInstance().reset();

		// The reference is taken before the static field is nulled, so the old session's fields
		// can still be cleared through it.
		UserSession session = UserSession.getInstance();
		UserSession.instance = null;
		session.name = null;
		session.alias = null;
		ChatMessageStore.clear();
		XmppStanzaListener.getInstance().pendingGroupMessages.clear();
		ContactRoomCache.getInstance().clear();

		// Same order as for the session: the counters are cleared through the held reference, then
		// the static instance is dropped.
		AppModeManager manager = AppModeManager.getInstance();
		manager.counters.clear();
		AppModeManager.instance = null;
	}

	public static void clearAppData(Context context) {
		Logger.logError(AppReset.class, "Clearing SharedPreferences...");
		AppConfig.getInstance().resetToDefault();

		Logger.logError(AppReset.class, "Stopping Services...");
		EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.STOP).from(UiUtils.class));

		Logger.logError(AppReset.class, "Clearing Databases...");
		// Opens the contact database by the name "forfone_db" and empties all of its tables.
		ContactDatabaseHelper sqli = new ContactDatabaseHelper(context, "forfone_db");
		sqli.clearAllTables();

		Logger.logError(AppReset.class, "Deleting Files...");
		FileStorage storage = FileStorage.getInstance();

		for (FileStorage.StorageType type : FileStorage.StorageType.values()) {
			// Only internal storage types are emptied; the others are skipped with a log
			// entry. Only plain files are deleted, not subfolders.
			if (!type.internal) {
				Logger.logError(storage, "Can't delete all files in public %s folder", type);
				continue;
			}

			Logger.logError(storage, "Deleting all files stored in %s folder", type);

			File folder_type = storage.getDirectory(type);
			if (folder_type != null) {
				File[] all_app_files = folder_type.listFiles();
				// listFiles returns null when the folder cannot be listed, and the item check
				// guards against that as well as an empty folder.
				if (ValueChecks.hasArrayItems(all_app_files)) {
					for (File file : all_app_files) {
						if (file.isFile()) {
							file.delete();
						}
					}
				}
			}
		}

		Logger.logError(AppReset.class, "Deleting NotificationChannels...");
		NotificationChannels.deleteChannels(context);
	}

	public static boolean isSupported() {
		return true;
	}

	public static boolean isDebugBuild() {
		return "release".equals("debug");
	}

	private static boolean isAlphaBuild() {
		return "release".equals("alpha");
	}

	private static boolean isBetaBuild() {
		return "release".equals("beta");
	}

}
