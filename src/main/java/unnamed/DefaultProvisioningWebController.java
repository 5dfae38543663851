/*
 * Passes its arguments to ProvisioningWebController unchanged and adds no behaviour of its own.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

public final class DefaultProvisioningWebController extends ProvisioningWebController {

    public DefaultProvisioningWebController(
            Activity activity,
            Handler callbackHandler,
            AccountSettings config,
            Uri loginUrl) {
        super(activity, callbackHandler, config, loginUrl);
    }

}
