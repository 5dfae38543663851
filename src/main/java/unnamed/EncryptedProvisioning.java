/*
 * Handles an activation payload that arrives encrypted. The payload is decrypted with a key
 * derived from the inherited key field and parsed into parameters. Its username and password are
 * then copied into the account settings for both SIP and XMPP, together with a fixed server host.
 * Missing values are reported through the inherited error dialog and make processActivationUrl
 * return false. Any exception on the way is printed and also yields false.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.vtr.softphone.R;

public final class EncryptedProvisioning extends ProvisioningWebController {
	private EncryptedProvisioning(Activity activity, Handler activityHandler, DefaultAccountSettings config, Uri data) {
		super(activity, activityHandler, config, data);
	}

	@Override
	protected final boolean processActivationUrl(String result) {
		try	{
			// Throws on a payload with fewer than three colon-separated parts or with bad Base64;
			// the catch below turns that into false.
			String decrypted = this.handleActivationUrl(result);
			// the decrypted string carries credentials, so its content is not logged
			Logger.logVerbose(this, "decrypted: %s", "[hidden]");
			Map<String, String> params = parseParams(decrypted);

			String username = params.get("username");
			String password = params.get("password");

			// Collects one line per missing value, joined by a newline; with both missing it holds
			// the no-username text, a newline, then the no-password text.
			StringBuilder err = new StringBuilder();
			if(ValueChecks.isEmptyText(username))
				err.append(this.activity.getString(R.string.bribevik_wizard_no_username));
			if(ValueChecks.isEmptyText(password)) {
				if(ValueChecks.hasText(err))
					err.append("\n");
				err.append(this.activity.getString(R.string.bribevik_wizard_no_password));
			}

			if(ValueChecks.hasText(err)) {
				if(errorDialog != null)
					errorDialog.clearMessage();
				this.showErrorDialog(ErrorType.PROVISIONING, err.toString());
			}

			// Reached even after the error dialog. If username or password is null, trim throws
			// and the catch returns false. If they are non-null but fail the text check, the
			// fields are still overwritten and the return below gives false.
			config.xmppUsername = username.trim();
			config.xmppPassword = password.trim();
			config.xmppServer = "voip.provider.example";
			config.sipUsername = username.trim();
			config.sipPassword = password.trim();
			config.sipServer = "voip.provider.example";
			config.sipProxyServers = "voip.provider.example";

			return ValueChecks.hasText(username) && ValueChecks.hasText(password);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected final String urlDecode(String url) {
		// Replaces the inherited hook and returns the input unchanged, so no decoding happens
		// through it for this class.
		return url;
	}

	// input format: base64(salt):base64(iv):base64(ciphertext)
	private String handleActivationUrl(String result) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// split drops trailing empty strings, so a payload ending in a colon also loses its part
		// and the index below throws.
		String[] parts = result.split(":");
		byte[] verifySalt = Base64.decode(parts[0], Base64.DEFAULT);
		byte[] iv = Base64.decode(parts[1], Base64.DEFAULT);
		byte[] ciphertext = Base64.decode(parts[2], Base64.DEFAULT);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// PBKDF2 with 16384 iterations yields 256 bits, a 32-byte key, so the cipher below runs
		// AES-256. The salt comes from the payload, so the same key text and salt always give the
		// same key.
		KeySpec keySpec = new PBEKeySpec(key.toCharArray(), verifySalt, 16384, 256);
		SecretKey newSecretKey = factory.generateSecret(keySpec);
		SecretKey newKey = new SecretKeySpec(newSecretKey.getEncoded(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// CBC needs a 16-byte IV; any other length makes init throw
		// InvalidAlgorithmParameterException.
		cipher.init(Cipher.DECRYPT_MODE, newKey, new IvParameterSpec(iv));
		String decrypted = null;
		try {
			// A wrong key usually surfaces here as a padding error, which is printed so that null
			// is returned instead of thrown. new String uses the platform default charset.
			decrypted = new String(cipher.doFinal(ciphertext));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}
}
