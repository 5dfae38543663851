/*
 * Provides stateless static lookups that test one contact's addresses (jids), phone numbers,
 * emails and display name against a search prefix. Text fields are lowercased before a startsWith
 * test, while phones are compared as "+" plus their normalizedNumber through numberMatches. The
 * find methods return the first matching element in list order and the has methods return whether
 * one exists. findEntryExcluding goes one step further and pairs a matched phone with an address
 * that shares its phoneId.
 */
package unnamed;

import java.util.ArrayList;

public final class ContactMatcher {
    /**
     * Returns the first element of contact.jids, in list order, whose jid starts with the prefix.
     * Returns null for an empty prefix, a null contact, an empty list or no match. Null elements
     * and elements with empty jids are skipped.
     */
    public static ContactAddress findItemByPrefix(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && contact != null && ValueChecks.hasListItems(contact.jids)) {
            for(ContactAddress item : contact.jids) {
                // Only the jid is lowercased and the prefix is used as given, so the caller must
                // pass a lowercase prefix. For example, the prefix "Bob" never matches "bob@host",
                // while "bob" does.
                if(item != null && ValueChecks.hasText(item.jid) && item.jid.toLowerCase().startsWith(prefix)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first phone in list order that numberMatches accepts, or null. The contact
     * itself is never null-checked before contact.phones is read, so the caller must pass a
     * non-null contact.
     */
    public static ContactPhone findEntryByPrefix(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && ValueChecks.hasListItems(contact.phones)) {

            for (ContactPhone entry : contact.phones) {
                if (numberMatches(entry, prefix)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Same as findItemByPrefix but over contact.emails, testing each lowercased address against
     * the prefix.
     */
    private static Email findNameByPrefix(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && contact != null && ValueChecks.hasListItems(contact.emails)) {
            for(Email item : contact.emails) {
                if(item != null && ValueChecks.hasText(item.address) && item.address.toLowerCase().startsWith(prefix)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static ContactPhone findEntry(final ContactRecord contact, final String prefix) {
        return findEntryExcluding(contact, prefix, null);
    }

    /**
     * Returns the first matching phone whose phoneId equals the phoneId of an address checked
     * before any excluded one. exluded must not be null once a phone matches.
     */
    public static ContactPhone findEntryExcluding(final ContactRecord contact, final String prefix, final java.util.ArrayList<String> exluded) {

        if (ValueChecks.hasText(prefix) && ValueChecks.hasListItems(contact.phones) && ValueChecks.hasListItems(contact.jids)) {
            for (ContactPhone entry : contact.phones) {
                if (numberMatches(entry, prefix)) {

                    // For each phone that matches, the scan of addresses restarts from the first
                    // jid. A later matching phone therefore gets a fresh pass over all addresses.
                    for (ContactAddress account : contact.jids) {
                        // break only ends the address scan for the current phone. For example,
                        // with jids [a, b], where a is excluded and b shares the phone's phoneId,
                        // b is never reached for this phone, and the loop moves on to the next
                        // phone.
                        if (exluded.contains(account.jid)) {
                            break;
                        }

                        if (account.phoneId == entry.phoneId) {
                            return entry;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Boolean form of findItemByPrefix with the same null, empty and lowercase rules.
     */
    public static boolean hasItemWithPrefix(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && contact != null && ValueChecks.hasListItems(contact.jids)) {
            for(ContactAddress item : contact.jids) {
                if(item != null && ValueChecks.hasText(item.jid) && item.jid.toLowerCase().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Boolean form of findEntryByPrefix, which also reads contact.phones without a null check on
     * contact.
     */
    public static boolean hasEntryWithPrefix(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && ValueChecks.hasListItems(contact.phones)) {

            for (ContactPhone entry : contact.phones) {
                if (numberMatches(entry, prefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Boolean form of findNameByPrefix over the lowercased email addresses.
     */
    public static boolean hasNameWithPrefix(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && contact != null && ValueChecks.hasListItems(contact.emails)) {
            for(Email item : contact.emails) {
                if(item != null && ValueChecks.hasText(item.address) && item.address.toLowerCase().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasUnlistedEntry(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && ValueChecks.hasListItems(contact.phones) && ValueChecks.hasListItems(contact.jids)) {

            for (ContactPhone entry : contact.phones) {
                if (numberMatches(entry, prefix)) {

                    for (ContactAddress account : contact.jids) {
                        // the excluded list is always null here
                        if (((ArrayList<String>) null).contains(account.jid)) {
                            break;
                        }

                        if (account.phoneId == entry.phoneId) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private static boolean nameMatches(final ContactRecord contact, final String prefix) {
        return nameMatchesOrWord(contact, prefix, false);
    }

    /**
     * Tests the lowercased whole name first, then, only when matchWord is true and the name has a
     * space, each space-separated word. For example, with the name "Anna Maria Lopez" and prefix
     * "mar", the whole name fails but the word "maria" matches, giving true; with matchWord false
     * the result is false.
     */
    public static boolean nameMatchesOrWord(final ContactRecord contact, final String prefix, final boolean matchWord) {
        if (ValueChecks.hasText(prefix) && contact != null && ValueChecks.hasText(contact.name)) {
            final String matcheeName = contact.name.toLowerCase();

            if (matcheeName.startsWith(prefix)) {
                return true;
            }

            if (matchWord && contact.name.contains(" ")) {
                // Splitting on a single space turns runs of spaces into empty tokens. An empty
                // token never starts with the non-empty prefix that hasText guarantees, so such
                // tokens cannot cause a match.
                String[] tokens = contact.name.toLowerCase().split(" ");
                for(String token : tokens) {
                    if(token != null && token.startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same rules as nameMatchesOrWord, applied to a bare name string instead of a contact.
     */
    public static boolean wordsMatch(final String contactName, final String prefix, final boolean matchWord) {
        if (ValueChecks.hasText(prefix) && ValueChecks.hasText(contactName)) {
            final String matcheeName = contactName.toLowerCase();

            if (matcheeName.startsWith(prefix)) {
                return true;
            }

            if (matchWord && contactName.contains(" ")) {
                String[] tokens = contactName.toLowerCase().split(" ");
                for(String token : tokens) {
                    if(token != null && token.startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean numberMatches(final ContactPhone phone, final String prefix) {
        // Because "+" is prepended, prefix "+41" matches normalizedNumber "4179..." and a prefix
        // that does not start with "+" never matches.
        return ValueChecks.hasText(prefix) && phone != null && ValueChecks.hasText(phone.normalizedNumber) && ("+" + phone.normalizedNumber).startsWith(prefix);
    }

    /**
     * String form of numberMatches. The prefix must begin with "+" to match, e.g. "+1" matches
     * "15551234".
     */
    private static boolean numberStringMatches(final String phoneNumber, final String prefix) {
        return ValueChecks.hasText(prefix) && ValueChecks.hasText(phoneNumber) && ("+" + phoneNumber).startsWith(prefix);
    }

    /**
     * Checks whether a phone number matching the prefix has an address with the same flags.
     * @param contact contact
     * @param prefix phone number prefix to match
     */
    private static boolean hasUnlistedMatch(final ContactRecord contact, final String prefix) {
        if (ValueChecks.hasText(prefix) && ValueChecks.hasListItems(contact.phones) && ValueChecks.hasListItems(contact.jids)) {

            for (ContactPhone entry : contact.phones) {
                if (numberMatches(entry, prefix)) {

                    for (ContactAddress account : contact.jids) {
                        // the excluded list is always null here
                        if (((ArrayList<String>) null).contains(account.jid)) {
                            break;
                        }

                        // if flags match
                        if (account.phoneId == entry.phoneId) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
