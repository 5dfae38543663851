/*
 * Concrete AccountSettings subtype adding nothing; provisioning constructors here require it.
 */
package unnamed;

public final class DefaultAccountSettings extends AccountSettings {
}
