/*
 * Pairs each Android permission the app asks for with the RequestCode used for that request, so a
 * permission result can be matched back through askAction.
 */
package unnamed;

import android.Manifest;

public enum PermissionType {
    CONTACTS(Manifest.permission.READ_CONTACTS, RequestCode.ASK_CONTACTS_PERMISSION),
    MICROPHONE(Manifest.permission.RECORD_AUDIO, RequestCode.ASK_MICROPHONE_PERMISSION),
    CAMERA(Manifest.permission.CAMERA, RequestCode.ASK_CAMERA_PERMISSION),
    STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCode.ASK_STORAGE_PERMISSION),
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, RequestCode.ASK_LOCATION_PERMISSION),
    BACKGROUND(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, RequestCode.ASK_BACKGROUND_PERMISSION);

    public final String permission;
    /**
     * Each of the six constants has its own code, so askAction identifies one permission;
     * ASK_CONTACT_STORAGE_PERMISSION belongs to none of them.
     */
    public final RequestCode askAction;

    PermissionType(String permission, RequestCode askAction) {
        this.permission = permission;
        this.askAction = askAction;
    }
}
