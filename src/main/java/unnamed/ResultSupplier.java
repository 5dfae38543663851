/*
 * Supplies a value; CallingIdentityRunner may call get twice.
 */
package unnamed;

public interface ResultSupplier<V> {
  V get();
}
