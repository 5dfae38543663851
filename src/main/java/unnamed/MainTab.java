/*
 * The four main tabs: call logs, contacts, messages and settings.
 */
package unnamed;

public enum MainTab {
    CALLLOGS,
    CONTACTS,
    MESSAGES,
    SETTINGS
}
