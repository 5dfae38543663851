/*
 * Immutable row model; its three constructors fill different field subsets and leave the rest
 * null.
 */
package unnamed;

/**
 * One row of the settings ("more") list, parsed from an entry of more_tab_entries. The type is one
 * of MoreAdapter.ItemViewType.
 */
public final class MoreItem {
    public final int type;
    /** Feature name for feature rows, text for headings, the raw entry for the profile row. */
    public final String key;
    public final String title;
    public final String subtitle;
    /** Page address for link rows, preference XML name for setting rows. */
    public final String url;
    /** Drawable name of the row icon, or null for a letter icon. */
    public final String iconName;

    /** Link and setting rows: title, description, address or XML name, and icon. */
    public MoreItem(int type, String title, String subtitle, String url, String iconName) {
        this.type = type;
        // Link and setting rows have no separate key, so the title doubles as the key.
        this.key = title;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.iconName = iconName;
    }

    /** Feature rows: label, feature name, and icon. */
    public MoreItem(int type, String title, String key, String iconName) {
        this.type = type;
        this.key = key;
        this.title = title;
        // Feature rows never carry a description or address.
        this.subtitle = null;
        this.url = null;
        this.iconName = iconName;
    }

    /** Heading and profile rows. */
    public MoreItem(int type, String key) {
        this.type = type;
        this.key = key;
        // Heading and profile rows show the key itself as their title and have no icon, so they
        // get a letter icon.
        this.title = key;
        this.subtitle = null;
        this.url = null;
        this.iconName = null;
    }
}
