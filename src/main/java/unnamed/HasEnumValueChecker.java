/*
 * Accepts an int only when EnumKind.forNumber returns a constant for it; callers share the single
 * INSTANCE.
 */
package unnamed;

final class HasEnumValueChecker implements EnumVerifier {
    static final EnumVerifier INSTANCE = new HasEnumValueChecker();

    private HasEnumValueChecker() {
    }

    @Override
    public final boolean isInRange(int i) {
        return EnumProtos.EnumKinds.EnumKind.forNumber(i) != null;
    }
}
