/*
 * Accepts an int only when ModuleInfo.ModuleType.forNumber returns a constant for it; callers
 * share the single INSTANCE.
 */
package unnamed;

final class ModuleEnumVerifier implements EnumVerifier {
    static final EnumVerifier INSTANCE = new ModuleEnumVerifier();

    private ModuleEnumVerifier() {
    }

    @Override
    public final boolean isInRange(int i) {
        return ServiceMessages.ModuleInfo.ModuleType.forNumber(i) != null;
    }
}
