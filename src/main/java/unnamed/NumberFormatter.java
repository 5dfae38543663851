/*
 * Static helpers built around one parse step. A regex first rejects anything that is not dialable
 * text, and libphonenumber then parses it with the configured region, or ZZ when none is set. Each
 * public method either formats that parse result as E.164 or international text, or falls back to
 * the separator-free input when parsing fails. SIP and XMPP addresses pass through most methods
 * unchanged, because the regex rejects them.
 */
package unnamed;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import net.vtr.softphone.R;

/**
 * Phone number normalising and formatting. Parsing and formatting are handed on to
 * libphonenumber, with the region taken from the country_2_letter_code setting. A normalised
 * number is the E.164 form without the leading "+" (the form stored in ContactPhone.normalizedNumber).
 */
public final class NumberFormatter {

    /**
     * An optional leading plus then digits only. "+4930" matches, "030 12" does not.
     */
    private static final String NUMERIC = "\\+?[0-9]+";
    /**
     * At least one digit, a plus only at the start, and spaces, brackets, dots, slashes and dashes
     * anywhere. Any letter or '@' fails, so "alice@host" is not a phone number.
     */
    private static final String DIALABLE = "\\+?[0-9 ()./\\-]*[0-9][0-9 ()./\\-]*";
    /**
     * A plus, a non-zero first digit, and 2 to 15 digits in total, with no separators allowed.
     */
    private static final String E164 = "\\+[1-9][0-9]{1,14}";

    private NumberFormatter() {
    }

    private static String getRegion() {
        String region = null;
        try {
            region = AppConfig.getInstance().getStringById(R.string.country_2_letter_code);
        } catch (Exception e) {
            region = null;
        }
        // An unset or unreadable region becomes ZZ, libphonenumber's unknown region. With ZZ only
        // numbers starting with '+' parse.
        return ValueChecks.hasText(region) ? region.trim().toUpperCase() : "ZZ";
    }

    private static Phonenumber.PhoneNumber parse(String number, String region) {
        // Non-dialable text never reaches libphonenumber and gives null, the same as a parse
        // failure.
        if (!isPhoneNumber(number)) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(number, ValueChecks.hasText(region) ? region.toUpperCase() : "ZZ");
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** Removes the visual separators (spaces, dashes, brackets, dots, slashes). */
    public static String stripFormatting(String number) {
        if (number == null) {
            return null;
        }
        // \s covers every whitespace character, including tabs and line breaks.
        return number.replaceAll("[\\s()./\\-]", "");
    }

    public static boolean isNumericOnly(String value) {
        return value != null && value.matches(NUMERIC);
    }

    public static boolean isPhoneNumber(String value) {
        // Trims before matching, so surrounding spaces pass. NUMERIC and E164 are matched
        // untrimmed.
        return value != null && value.trim().matches(DIALABLE);
    }

    public static boolean isE164(String value) {
        return value != null && value.matches(E164);
    }

    /** A dialable number that libphonenumber considers possible for the configured region. */
    public static boolean isValidNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number, getRegion());
        // isPossibleNumber checks only length for the region, not whether the number is assigned.
        return parsed != null && PhoneNumberUtil.getInstance().isPossibleNumber(parsed);
    }

    public static boolean isEmergencyNumber(Context context, String number) {
        String stripped = stripFormatting(number);
        return ValueChecks.hasText(stripped) && ShortNumberInfo.getInstance().isEmergencyNumber(stripped, getRegion());
    }

    /** E.164 with a leading "+" when the number parses, else the number without separators. */
    public static String normalizeNumber(String number) {
        return normalizeNumber(number, true);
    }

    public static String normalizeNumber(String number, boolean withPlus) {
        // Null and empty text come back unchanged.
        if (ValueChecks.isEmptyText(number)) {
            return number;
        }
        String stripped = stripFormatting(number);
        Phonenumber.PhoneNumber parsed = parse(stripped, getRegion());
        if (parsed == null) {
            // An unparsable number still loses its separators, so "+49 (30) 1" that fails to parse
            // returns "+49301".
            return stripped;
        }
        String e164 = PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        // Without the plus, for example "+49 30 123" gives "+4930123" and then "4930123".
        return withPlus ? e164 : e164.substring(1);
    }

    /** The E.164 digits without "+"; text that is no phone number (a SIP or XMPP address) stays as it is. */
    public static String normalize(String number) {
        if (!isPhoneNumber(number)) {
            return number;
        }
        return normalizeNumber(number, false);
    }

    public static String normalise(String number) {
        return normalize(number);
    }

    /** Sets the normalised form and the country of a phone read from the device. */
    public static void formatWithCountry(ContactPhone phone, String country) {
        if (phone == null || ValueChecks.isEmptyText(phone.number)) {
            return;
        }
        String stripped = stripFormatting(phone.number);
        // A country given by the device wins over the configured region.
        Phonenumber.PhoneNumber parsed = parse(stripped, ValueChecks.hasText(country) ? country : getRegion());
        if (parsed != null) {
            phone.normalizedNumber = PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
            String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed);
            // Uses the region libphonenumber derives from the number, and the given country only
            // when it finds none.
            phone.countryCode = ValueChecks.hasText(region) ? region : country;
        } else {
            // Drops a leading '+' so the fallback has the same shape as the E.164 form stored
            // without plus.
            phone.normalizedNumber = stripped.startsWith("+") ? stripped.substring(1) : stripped;
            phone.countryCode = country;
        }
    }

    /** The number in libphonenumber's international display form; other text is returned unchanged. */
    public static String format(String number) {
        Phonenumber.PhoneNumber parsed = parse(stripFormatting(number), getRegion());
        if (parsed == null) {
            return number;
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * The form to dial: an external number becomes E.164 ("+..."), an internal one only loses its
     * separators. Addresses (with letters or '@') are returned as given, empty input gives "".
     */
    public static String format(String number, boolean external) {
        // Empty input gives "" here, whereas normalizeNumber returns it unchanged.
        if (ValueChecks.isEmptyText(number)) {
            return "";
        }
        if (!isPhoneNumber(number)) {
            return number.trim();
        }
        if (external) {
            return normalizeNumber(number, true);
        }
        // Internal numbers are never parsed, so no country code is added.
        return stripFormatting(number);
    }

    public static String formatNumber(String number) {
        return SipAddressUtils.formatNumber(number);
    }

    /** Letters on a dial pad turned into their digits ("1-800-FLOWERS"). */
    public static String convert(String number) {
        if (number == null) {
            return null;
        }
        return PhoneNumberUtil.convertAlphaCharactersInNumber(number);
    }

    /**
     * The "+" prefixed international form that ContactMatcher compares with "+" + normalizedNumber:
     * "00" becomes "+", a national "0" becomes "+" and the region's country code, other digits get
     * a "+". Text that is no number gives null.
     */
    public static String toSearchKey(String filter) {
        String stripped = stripFormatting(filter);
        // Anything other than an optional plus and digits after stripping, such as letters or '*',
        // gives null.
        if (ValueChecks.isEmptyText(stripped) || !isNumericOnly(stripped)) {
            return null;
        }
        if (stripped.startsWith("+")) {
            return stripped;
        }
        // "0049301" becomes "+49301".
        if (stripped.startsWith("00")) {
            return "+" + stripped.substring(2);
        }
        if (stripped.startsWith("0")) {
            // With region DE (code 49), "030123" becomes "+4930123". For ZZ the code is 0, so the
            // number falls through and only gets a '+'.
            int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getRegion());
            if (code > 0) {
                return "+" + code + stripped.substring(1);
            }
        }
        return "+" + stripped;
    }
}
