/*
 * Asks the user, through a non-cancelable OK/Cancel dialog, to grant one PermissionType, with a
 * message chosen for that type. The constructor leaves the public dialog field null when the
 * Activity is gone or the type is null, so callers must check it before showing. On OK,
 * handleDialogAction opens the battery-optimization exemption screen for BACKGROUND on API 23 and
 * later; otherwise it passes the type's permission string and askAction code to
 * ActivityHelper.requestPermissions.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import net.vtr.softphone.R;

public final class PermissionDialog {


    private final Activity activity;
    public final Dialog2 dialog;


    public PermissionDialog(final Activity activity, PermissionType permissionType) {
        this.activity = activity;

        // Do not show the dialog when the Activity has already been destroyed or is finishing.
        if(isActivityGone()) {
            this.dialog = null;
            return;
        }

        // Don't create a dialog without a permission type.
        if(permissionType == null) {
            this.dialog = null;
            return;
        }

        String dialogText = "";

        // Build the dialog text.
        switch(permissionType) {
            case CONTACTS:
                // Every branch passes the same app name as the format argument of its string
                // resource.
                dialogText = this.activity.getString(R.string.configuration_wizard_contacts_description, "Example Talk");
                break;
            case MICROPHONE:
                dialogText = this.activity.getString(R.string.configuration_wizard_microphone_description, "Example Talk");
                break;
            case CAMERA:
                dialogText = this.activity.getString(R.string.configuration_wizard_camera_description, "Example Talk");
                break;
            case STORAGE:
                dialogText = this.activity.getString(R.string.configuration_wizard_storage_description, "Example Talk");
                break;
            case LOCATION:
                dialogText = this.activity.getString(R.string.configuration_wizard_location_description, "Example Talk");
                break;
            case BACKGROUND:
                dialogText = this.activity.getString(R.string.configuration_wizard_background_description, "Example Talk");
                break;
            // Any type not listed above falls back to the BACKGROUND text.
            default:
                // Fall back to the background permission text.
                dialogText = this.activity.getString(R.string.configuration_wizard_background_description, "Example Talk");
                break;
        }

        // Save reference to the dialog.
        this.dialog = new Dialog2.Builder(activity)
                .setTitle(R.string.dialog_ask_permission_title)
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton(R.string.word_ok)
                .setNegativeButton(R.string.word_cancel)
                .setCallback((dialog, action) -> this.handleDialogAction(permissionType, dialog, action))
                .build();
    }


    /**
     * Only OK starts the request; Cancel just closes the dialog.
     */
    private void handleDialogAction(PermissionType permissionType, final Dialog2 dialog, DialogAction action) {
        // The same callback fires for both buttons, so Cancel ends here without any request.
        if(action != DialogAction.POSITIVE) {
            return;
        }
        // The background permission is handled through the battery optimization settings.
        boolean isBackgroundPermission = (permissionType == PermissionType.BACKGROUND);
        // isIgnoringBatteryOptimizations exists only from API 23 (M). Below that, BACKGROUND takes
        // the else branch and is requested like any other permission.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && isBackgroundPermission) {
            // Trigger permission request for ignoring battery optimizations.
            PowerManager powerManager = (PowerManager)this.activity.getSystemService(Context.POWER_SERVICE);
            // When the app is already exempt, or no PowerManager is returned, nothing is started.
            if(powerManager != null && !powerManager.isIgnoringBatteryOptimizations(this.activity.getPackageName())) {
                Intent batteryIntent = new Intent();
                batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The exemption request names this app through a package: URI built from its
                // package name.
                batteryIntent.setData(Uri.parse("package:" + this.activity.getPackageName()));
                this.activity.startActivity(batteryIntent);
            }
        } else {
            // Handle all other permission types.
            ActivityHelper.requestPermissions(this.activity, new String[]{permissionType.permission}, permissionType.askAction);
        }
    }


    /**
     * Returns null once the Activity is gone, even when a dialog was built.
     */
    private Dialog2 getDialog() {
        return this.isActivityGone()? null : this.dialog;
    }


    public final boolean isActivityGone() {
        return (this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed());
    }


}
