/*
 * Static helpers for an activity's UI: checking and requesting runtime permissions, sharing an
 * invite text, and building the contact and log filter submenus. Menu item ids are Page ordinals,
 * so handleOptionsItem can map a selected item back to a Page and start the matching screen,
 * dialog or action. The filter menus read the saved filter from SharedPreferences to check the
 * right item, and write a fallback back when the saved one has no item.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.DiscoverPublicRoomsActivity;
import com.bribevik.sip.gui.activities.MoreTabActivity;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

public class ActivityHelper {

	/**
	 * Group ids for the menus below; the two filter groups are made single-choice checkable, so
	 * checking one item unchecks the others.
	 */
	public static final int CONTACT_FILTER_GROUP = 111;
	public static final int CONTACT_MENU_GROUP = 112;
	public static final int MORE_MENU_GROUP = 113;
	public static final int LOG_MENU_GROUP = 114;
	public static final int LOG_FILTER_GROUP = 115;

	public static void shareApp(Context context) {
		Intent share_intent = new Intent(Intent.ACTION_SEND);
		share_intent.setType("text/plain");

		share_intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_subject));
		share_intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_text));

		// FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an Activity.
		Intent invite_intent = Intent.createChooser(share_intent, "Share with");
		invite_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(invite_intent);
	}

	private static void requestPermission(Activity activity, String permission, RequestCode requestCode) {
		requestPermissions(activity, new String[]{permission}, requestCode);
	}

	/**
	 * Only forwards the request when ValueChecks.hasListItems accepts the list.
	 */
	private static void requestPermissionList(Activity activity, List<String> permissions, RequestCode requestCode) {
		if (ValueChecks.hasListItems(permissions)) {
			requestPermissions(activity, permissions.toArray(new String[]{}), requestCode);
		}
	}

	/**
	 * The request code is sent as the enum ordinal, so the permission result has to be mapped back
	 * by ordinal. The config request timeout is set to 300 before each request, and any exception
	 * is printed and swallowed.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, RequestCode requestCode) {
		try {
			if (ValueChecks.hasArrayItems(permissions)) {
				AppConfig.getInstance().setRequestTimeout(300);
				ActivityCompat.requestPermissions(activity, permissions, requestCode.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean checkAndRequestPermission(Activity activity, String permission, RequestCode requestCode) {
		return checkAndRequestPermissions(activity, new String[]{permission}, requestCode);
	}

	/**
	 * Returns true only when every permission is already granted, and then requests nothing.
	 * Otherwise only the missing ones are requested and false is returned. Example: CAMERA granted
	 * and RECORD_AUDIO denied gives a request for RECORD_AUDIO alone and false. An empty array
	 * gives true, and an exception gives false.
	 */
	public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, RequestCode requestCode) {
		boolean result = false;

		try {
			List<String> missingPermissions = new ArrayList<>();

			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(permission);
				}
			}

			if (ValueChecks.hasListItems(missingPermissions)) {
				if (ValueChecks.hasListItems(missingPermissions)) {
					requestPermissions(activity, missingPermissions.toArray(new String[]{}), requestCode);
				}
			} else {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean hasPermission(Context context, String permission) {
		return hasPermissions(context, new String[]{permission});
	}

	/**
	 * Same check as checkAndRequestPermissions but with no request: true when nothing is missing,
	 * so an empty array gives true, and false on any exception.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		boolean result = false;

		try {
			List<String> missingPermissions = new ArrayList<>();

			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(permission);
				}
			}

			result = !ValueChecks.hasListItems(missingPermissions);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean allPermissionsGranted(@NonNull int[] grantResults) {
		// An empty results array, which Android delivers when the request was interrupted, counts
		// as not granted. Example: {GRANTED, DENIED} returns false at the second entry.
		if (grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	public static boolean isIntentResolvable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolvable = packageManager.queryIntentActivities(intent, 0);

		// True when at least one activity can handle the intent; flags 0 apply no match filtering.
		return (resolvable.size() > 0);
	}

	public static void setupActionBarBack(AppCompatActivity activity) {
		// Does nothing when there is no activity or no support action bar.
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setHomeAsUpIndicator(IconResources.getActionBarIcon("ab_back"));
		}
	}

	public static void addContactFilterMenu(Menu menu, Activity activity, SharedPreferences preferences) {
		boolean showAll = AppConfig.getInstance().isShowContactsAllFilter();
		boolean showFav = AppConfig.getInstance().isShowContactsFavoritesFilter();
		boolean showFree = AppConfig.getInstance().isShowContactsFreeFilter();

		// the filter menu is only shown when at least two filters are enabled
		int availableFilters = (showAll ? 1 : 0) + (showFree ? 1 : 0) + (showFav ? 1 : 0);

		// Example: all and favorites enabled gives 2 and the menu is built; only free enabled
		// gives 1 and nothing is added.
		if (availableFilters < 2) {
			return;
		}

		SubMenu contactSubMenu = menu.addSubMenu(CONTACT_MENU_GROUP, Page.OVERFLOW_MENU.ordinal(), 0, activity.getString(R.string.ab_action_contact_list));

		if (showAll) {
			contactSubMenu.add(CONTACT_FILTER_GROUP, Page.FILTER_CONTACTS_ALL.ordinal(), 0, activity.getString(R.string.ab_submenu_all_contacts));
		}
		if (showFree) {
			contactSubMenu.add(CONTACT_FILTER_GROUP, Page.FILTER_CONTACTS_XMPP.ordinal(), 0, activity.getString(R.string.ab_submenu_free_contacts));
		}
		if (showFav) {
			contactSubMenu.add(CONTACT_FILTER_GROUP, Page.FILTER_CONTACTS_FAVORITES.ordinal(), 0, activity.getString(R.string.ab_submenu_favorite_contacts));
		}
		contactSubMenu.setGroupCheckable(CONTACT_FILTER_GROUP, true, true);

		// The saved "contact_list_id" passes through ContactFilter.toFilter before its ordinal is
		// used as the item id. When no item has that id, for example because the saved filter is
		// disabled in the config, the first item is checked and its filter is saved.
		MenuItem contactFilterChecked = contactSubMenu.findItem(ContactFilter.toFilter(preferences.getInt("contact_list_id", ContactFilter.CONTACTS_ALL.ordinal())).ordinal());

		if (contactFilterChecked != null) {
			contactFilterChecked.setChecked(true);
		} else {
			Logger.logError(ActivityHelper.class, "Could not find Contact Filter to check!");
			contactFilterChecked = contactSubMenu.getItem(0);

			if (contactFilterChecked != null) {
				Logger.logError(ActivityHelper.class, "Found Fallback!");
				contactFilterChecked.setChecked(true);
				// The item id is a Page ordinal; the preference holds the matching ContactFilter ordinal.
				int checkedFilter = ContactFilter.CONTACTS_ALL.ordinal();
				// Finds the filter whose converted ordinal equals the fallback item's id;
				// CONTACTS_ALL is stored when none matches.
				for (ContactFilter filter : ContactFilter.values()) {
					if (ContactFilter.toFilter(filter.ordinal()).ordinal() == contactFilterChecked.getItemId()) {
						checkedFilter = filter.ordinal();
						break;
					}
				}
				preferences.edit().putInt("contact_list_id", checkedFilter).apply();
			}
		}
		// Pins the submenu's own item to the action bar instead of the overflow.
		contactSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Unlike the contact menu, all four log filters are always added, so the submenu is never
	 * skipped.
	 */
	public static void addLogFilterMenu(Menu menu, Activity activity, SharedPreferences preferences) {
		SubMenu logSubMenu = menu.addSubMenu(LOG_MENU_GROUP, Page.OVERFLOW_MENU.ordinal(), 0, activity.getString(R.string.ab_action_log_list));
		logSubMenu.add(LOG_FILTER_GROUP, Page.FILTER_LOGS_ALL.ordinal(), 0, activity.getString(R.string.ab_submenu_all_logs));
		logSubMenu.add(LOG_FILTER_GROUP, Page.FILTER_LOGS_INCOMING.ordinal(), 0, activity.getString(R.string.ab_submenu_incoming_logs));
		logSubMenu.add(LOG_FILTER_GROUP, Page.FILTER_LOGS_OUTGOING.ordinal(), 0, activity.getString(R.string.ab_submenu_outgoing_logs));
		logSubMenu.add(LOG_FILTER_GROUP, Page.FILTER_LOGS_MISSED.ordinal(), 0, activity.getString(R.string.ab_submenu_missed_logs));
		logSubMenu.setGroupCheckable(LOG_FILTER_GROUP, true, true);

		MenuItem logFilterChecked = logSubMenu.findItem(LogFilter.toFilter(preferences.getInt("log_list_id", LogFilter.ALL.ordinal())).ordinal());

		if (logFilterChecked != null) {
			logFilterChecked.setChecked(true);
		} else {
			Logger.logError(ActivityHelper.class, "Could not find Log Filter to check!");
			logFilterChecked = logSubMenu.getItem(0);

			if (logFilterChecked != null) {
				Logger.logError(ActivityHelper.class, "Found Fallback!");
				logFilterChecked.setChecked(true);
				// Here the fallback item's id is stored as it is, without mapping it back through
				// LogFilter.
				preferences.edit().putInt("log_list_id", logFilterChecked.getItemId()).apply();
			}
		}
		logSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public static void handleOptionsItem(MenuItem item, Activity activity) {
		if (item != null) {
			// Ids that match none of the pages below are ignored, as is a null item.
			Page page = Page.fromOrdinal(item.getItemId());
			Logger.logVerbose(ActivityHelper.class, "Selected OptionsItem: %s", page);

			Intent intent;
			Dialog2 dialog;

			if (page == Page.NEW_CHAT) {
				intent = new Intent(activity, ChatActivity.class);
				activity.startActivity(intent);
			} else if (page == Page.NEW_GROUP_CHAT) {
				RoomCreator room_creator = new RoomCreator(activity);
				// The dialog is shown only while the creator reports its activity still present.
				dialog = room_creator.isActivityGone() ? null : room_creator.dialog;
				if (dialog != null) {
					dialog.show();
				}
			} else if (page == Page.JOIN_GROUP_CHAT) {
				intent = new Intent(activity, DiscoverPublicRoomsActivity.class);
				activity.startActivity(intent);
			} else if (page == Page.SETTINGS) {
				activity.startActivity(new Intent(activity, MoreTabActivity.class));
			} else if (page == Page.BACK_BUTTON) {
				activity.finish();
			} else if (page == Page.DELETE_ALL_LOGS) {
				SendLogDialog d = new SendLogDialog(activity);
				dialog = d.isActivityGone() ? null : d.dialog;
				if (dialog != null) {
					dialog.show();
				}
			} else if (page == Page.MARK_MESSAGES_AS_READ) {
				// Both single and group messages are marked read before the overview query is
				// posted, so the refreshed overview has no unread counts.
				MessageStore.markAllMessagesRead(activity);
				GroupMessageStore.markAllRead(activity);
				EventBus.getDefault().post(new QueryDatabaseMessageOverview().from(activity));
			}
		}
	}
}
