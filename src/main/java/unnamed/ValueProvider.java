package unnamed;

/**
 * Provides values for keys. Implementations return null when a value is not found.
 */
interface ValueProvider {
  @KeyLookup
  Object getValue(String key);
}
