package unnamed;

import java.util.HashMap;

/**
 * 
 * Singleton cache of flag and value settings
 * 
 */
public final class SettingsCache {

	/**
	 * Lazy creation is not synchronized, so two threads calling getInstance at the same moment can
	 * each create an instance.
	 */
	private static SettingsCache instance;

	private SettingsCache() {}

	/**
	 * Return singleton object
	 * 
	 * @return Singleton object of this class
	 */
	public static SettingsCache getInstance() {
		if (instance == null)
			instance = new SettingsCache();
		return instance;
	}
	/**
	 * Boolean flags and string values held by the cache
	 */
	public final HashMap<String, Boolean> flags = new HashMap<String, Boolean>() {
		// The anonymous subclass declares its own serialVersionUID for serialization.
		private static final long serialVersionUID = 1L;
	};
	public final HashMap<String, String> values = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * @return true if either the flags or the values are empty
	 */
	public final boolean isMissingEntries() {
		return ValueChecks.isEmptyMap(flags) || ValueChecks.isEmptyMap(values);
	}

	public final void clear() {
		flags.clear();
		values.clear();
	}

	/**
	 * @return the flags
	 */
	private HashMap<String, Boolean> getFlags() {
		return flags;
	}

	/**
	 * @return the values
	 */
	private HashMap<String, String> getValues() {
		return values;
	}
}
