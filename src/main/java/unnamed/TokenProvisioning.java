/*
 * Handles an activation payload that is URL-decoded, decrypted with the inherited key and parsed
 * into parameters. It stores the contact number in two forms and an auto-login link built from the
 * token in AppConfig. It then copies username, password and server into the account settings for
 * both SIP and XMPP. Missing values are listed in the error dialog, and the method returns true
 * only when all three are present.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import java.util.Map;

import net.vtr.softphone.R;

public final class TokenProvisioning extends ProvisioningWebController {
	private TokenProvisioning(Activity activity, Handler activityHandler, DefaultAccountSettings config, Uri data) {
		super(activity, activityHandler, config, data);
	}

	@Override
	protected final boolean processActivationUrl(String result) {
		try	{
			String activationUrl = result;
			activationUrl = urlDecode(activationUrl);

			String decrypted = decrypt(key, activationUrl);

			// the decrypted string carries credentials, so its content is not logged
			Logger.logInfo(this, "decrypted string: %s", "[hidden]");

			Map<String, String> params = parseParams(decrypted);
			String username = params.get("username");
			String pass = params.get("password");
			String server = params.get("server");
			String contactPhone = params.get("cli");
			String token = params.get("token");

			AppConfig.getInstance().setStringById(R.string.user_normalized_telephone_number, NumberFormatter.normalizeNumber(contactPhone, false));
			// The second copy carries a plus prefix, so a normalized value N is stored as "+N".
			AppConfig.getInstance().setStringById(R.string.user_telephone_number, "+" + NumberFormatter.normalizeNumber(contactPhone, false));

			// A missing token gives "GET:auth_token=null", since string concatenation prints null
			// as "null".
			String autoLoginLink = "GET:auth_token=" + token;
			AppConfig.getInstance().setStringById(R.string.more_tab_link_credentials, autoLoginLink);

			// Holds up to three lines, one per missing value, in username, password, server order,
			// joined by newlines.
			StringBuilder err = new StringBuilder();
			if(ValueChecks.isEmptyText(username))
				err.append(this.activity.getString(R.string.bribevik_wizard_no_username));
			if(ValueChecks.isEmptyText(pass)) {
				if(ValueChecks.hasText(err))
					err.append("\n");
				err.append(this.activity.getString(R.string.bribevik_wizard_no_password));
			}
			if(ValueChecks.isEmptyText(server)) {
				if(ValueChecks.hasText(err))
					err.append("\n");
				err.append(this.activity.getString(R.string.bribevik_wizard_no_server));
			}

			if(ValueChecks.hasText(err)) {
				if(errorDialog != null)
					errorDialog.clearMessage();

				this.showErrorDialog(ErrorType.PROVISIONING, err.toString());
			}

			// Runs even after the dialog: a null value makes trim throw and the catch returns
			// false, with the phone numbers and link above already stored.
			config.sipUsername = username.trim();
			config.sipPassword = pass.trim();
			config.xmppUsername = username.trim();
			config.xmppPassword = pass.trim();
			config.sipServer = server.trim();
			config.xmppServer = server.trim();


			return ValueChecks.hasText(username) && ValueChecks.hasText(pass) && ValueChecks.hasText(server);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
