/*
 * Resolves an incoming SIP caller string into display data. lookup parses the string, builds a
 * normalised user@host account key, and either returns a hidden-caller placeholder or runs
 * lookupContact, first with the SIP user name and then with the display name. lookupContact tries
 * several contact searches in a fixed order. Once a contact is found, it matches one of that
 * contact's phones and addresses to the caller. Callers get null for empty input or a missing key
 * or URI; otherwise they get a result whose contact field may be null.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import net.vtr.softphone.R;

public class CallerInfo extends ReflectiveToString {
  public String contactName;
  public String displayNumber;
  public String address;
  public String uri;
  public ContactRecord contact;
  public ContactPhone contactPhone;
  public ContactAddress contactAddress;

  private CallerInfo() {}

  /**
   * Returns null unless both the account key and the raw URI have text. Contact searches stop at
   * the first hit and run in this order: the whole account, the user part parsed from it as a
   * number, callerId as a number, callerId as a name, then the account passed through
   * normalizeNumber as a name.
   */
  private static CallerInfo lookupContact(String callerId, String address, String uri) {
    if (ValueChecks.hasText(address) && ValueChecks.hasText(uri)) {
      CallerInfo result = new CallerInfo();

      result.address = address;
      result.uri = uri;

      result.contact = ContactStore.getInstance().findContactByDestination(address);
      if (result.contact == null) {
        result.contact = ContactStore.getInstance().findContactByNumber(SipAddressParser.parse(address).userName);
      }
      if (result.contact == null) {
        result.contact = ContactStore.getInstance().findContactByNumber(callerId);
      }
      if (result.contact == null) {
        result.contact = ContactStore.getInstance().findContactByName(callerId);
      }
      if (result.contact == null) {
        result.contact = ContactStore.getInstance().findContactByName(NumberFormatter.normalizeNumber(address));
      }

      if (result.contact != null) {
        result.contactName = result.contact.getDisplayName();
        // Phone matching also stops at the first hit: the user part as a JID, then the user part
        // normalised as a number, then callerId normalised. If none matches, displayNumber falls
        // back to the raw user part.
        result.contactPhone = result.contact.findPhoneByJid(SipAddressParser.normalizeUser(SipAddressParser.parse(address).userName));

        if (result.contactPhone == null) {
          result.contactPhone = result.contact.findPhoneByNormalised(NumberFormatter.normalize(SipAddressParser.parse(address).userName));
        }

        if (result.contactPhone == null) {
          result.contactPhone = result.contact.findPhoneByNormalised(NumberFormatter.normalize(callerId));
        }

        if (result.contactPhone == null) {
          result.displayNumber = SipAddressParser.parse(address).userName;
        } else {
          result.displayNumber = result.contactPhone.number;
        }

        result.contactAddress = result.contact.findJid(SipAddressParser.normalizeUser(SipAddressParser.parse(address).userName));
        // When no JID matches the user part directly, only a matched phone can supply the address.
        if ((result.contactAddress == null) && (result.contactPhone != null)) {
          result.contactAddress = result.contact.findJidForPhone(result.contactPhone);
        }
      } else {
        result.contactName = null;
        result.displayNumber = SipAddressParser.parse(address).userName;
      }
      return result;
    }
    return null;
  }

  public static CallerInfo lookup(Context ctx, String caller) {
    if (TextUtils.isEmpty(caller)) {
      return null;
    }

    CallerId info = SipAddressParser.parse(caller);

    // With an empty user name the key is the host alone, with no "@".
    StringBuilder key = new StringBuilder();
    if (!TextUtils.isEmpty(info.userName)) {
      key.append(SipAddressParser.normalizeUser(info.userName));
      key.append("@");
    }
    key.append(info.host);
    String account = key.toString();

    if (SipAddressParser.isHiddenUser(info.userName)) {
      Logger.logDebug(CallerInfo.class, "Username is hidden by caller, showing as anonymous user!");
      return hiddenCaller(ctx, account, info.rawValue);
    }

    Logger.logDebug(CallerInfo.class, "Tring Contact lookup by SIP user name: %s", new Object[] { info.userName });
    CallerInfo byUserName = lookupContact(info.userName, account, info.rawValue);
    if (isFound(byUserName)) {
      return byUserName;
    }

    Logger.logDebug(CallerInfo.class, "Trying Contact lookup by SIP display name: %s", new Object[] { info.displayName });
    CallerInfo byDisplayName = lookupContact(info.displayName, account, info.rawValue);
    if (isFound(byDisplayName)) {
      return byDisplayName;
    }

    // A user-name result without a contact is still preferred over the display-name one, so its
    // displayNumber is shown. Null comes back only when both searches returned null.
    return byUserName != null ? byUserName : byDisplayName;
  }

  /**
   * Without a Context the localised hidden-number text cannot be loaded, so null is returned.
   */
  private static CallerInfo hiddenCaller(Context ctx, String account, String uri) {
    if (ctx != null) {
      CallerInfo result = new CallerInfo();

      result.displayNumber = ctx.getString(R.string.caller_number_hidden);

      result.contactName = null;
      result.address = account;
      result.uri = uri;
      return result;
    }
    return null;
  }

  private static boolean isFound(CallerInfo c) {
    return (c != null) && (c.contact != null);
  }
}
