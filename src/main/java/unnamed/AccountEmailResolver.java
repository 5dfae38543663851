/*
 * Finds an email-like account name on the device and keeps it in fields, preferring a Gmail
 * address over any other match. The account list is read only while both fields are still null,
 * and only if READ_CONTACTS is granted.
 */
package unnamed;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.regex.Pattern;

public final class AccountEmailResolver {

	private static final String EMAIL_PATTERN = "^[^@].*@.*$";
	private static final String GMAIL_PATTERN = "^[^@].*@gmail.com$";
	private final Context context;
	private String foundEmail = null;
	private String gmailAddress = null;

	public AccountEmailResolver(Context context) {
		this.context = context;
	}

	public final String getUserEmail() {
		if (gmailAddress != null) {
			return gmailAddress;
		}

		if (foundEmail != null) {
			return foundEmail;
		}

		if (!ActivityHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			return null;
		}

		AccountManager am = AccountManager.get(context);

		// Pull the current list of accounts from the system.
		Account[] accounts = am.getAccounts();
		for (Account account : accounts) {
			String username = account.name;

			if (isEmail(username)) {
				foundEmail = username;
			}

			if (isGmail(username)) {
				gmailAddress = username;
			}
		}

		if (gmailAddress != null) {
			return gmailAddress;
		}

		if (foundEmail != null) {
			return foundEmail;
		}

		return null;
	}

	private static Boolean isEmail(String email) {
		return (Pattern.compile(EMAIL_PATTERN).matcher(email).matches());
	}

	private static Boolean isGmail(String email) {
		return (Pattern.compile(GMAIL_PATTERN).matcher(email).matches());
	}

}
