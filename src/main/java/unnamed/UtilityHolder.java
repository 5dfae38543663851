/*
 * Declares no members, so it carries neither state nor behavior.
 */
package unnamed;

final class UtilityHolder {
}
