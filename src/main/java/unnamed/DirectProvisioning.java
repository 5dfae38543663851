/*
 * Provisioning controller that adds nothing to ProvisioningWebController; its private constructor
 * only passes arguments through.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

public final class DirectProvisioning extends ProvisioningWebController {
	private DirectProvisioning(Activity activity, Handler activityHandler, AccountSettings config, Uri data) {
		super(activity, activityHandler, config, data);
	}
}
