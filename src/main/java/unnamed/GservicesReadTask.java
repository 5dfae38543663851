/*
 * Reads one key through GservicesStore with the loader's ContentResolver, as a ResultSupplier that
 * CallingIdentityRunner can repeat.
 */
package unnamed;

final class GservicesReadTask implements ResultSupplier {
  private final GservicesLoader loader;
  private final String key;

  @Override
  public final java.lang.Object get() {
    return GservicesStore.getString(loader.context.getContentResolver(), key);
  }

  GservicesReadTask(GservicesLoader loader, String key) {
    this.loader = loader;
    this.key = key;
  }
}
