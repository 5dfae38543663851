/*
 * Reads the setup wizard page names from a resource array, where each name is a PermissionType
 * constant, and maps them to their permission strings for checking.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vtr.softphone.R;

public final class WizardPages {

	public static String[] getWizardPermissions(Context context) {
		List<String> wizardPages = getWizardPages(context);

		for (int i = 0; i < wizardPages.size(); i++) {
			// Each name is replaced in place by its permission; Enum.valueOf throws
			// IllegalArgumentException for a name that is not a constant.
			wizardPages.set(i, PermissionType.valueOf(wizardPages.get(i)).permission);
		}
		return wizardPages.toArray(new String[]{});
	}

	private static boolean hasWizardPermissions(Context context) {
		return ActivityHelper.hasPermissions(context, getWizardPermissions(context));
	}

	public static List<String> getWizardPages(Context context) {
		List<String> pages = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.config_wizard_pages)));

		// Below Android M (API 23) the BACKGROUND page is removed; remove drops only its first
		// occurrence.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (pages.contains(PermissionType.BACKGROUND.toString())) {
				pages.remove(PermissionType.BACKGROUND.toString());
			}
		}
		return pages;
	}
}
