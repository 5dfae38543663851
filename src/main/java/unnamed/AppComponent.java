package unnamed;

/**
 * Adds no members of its own; it only exposes the parent type under this name.
 */
public final class AppComponent extends SipAddressUtils {
}
