/*
 * Fills a table once, at class load, from MethodToInvoke ordinals to case numbers 1 through 7, in
 * the same order as ConfigMessagesSwitchMap.
 */
package unnamed;

/** Maps each MethodToInvoke value to a case number for a message's switch. */
final class MethodSwitchMap {
    /**
     * One slot per enum constant, indexed by ordinal; any slot left unfilled stays 0 and matches
     * no case.
     */
    static final int[] cases = new int[GeneratedMessageLite.MethodToInvoke.values().length];

    static {
        // A constant absent from the runtime enum raises NoSuchFieldError, which is ignored so the
        // other slots are still filled.
        try {
            cases[GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[GeneratedMessageLite.MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[GeneratedMessageLite.MethodToInvoke.GET_PARSER.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[GeneratedMessageLite.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[GeneratedMessageLite.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
    }
}
