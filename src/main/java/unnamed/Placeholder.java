/*
 * Declares two private static methods with empty bodies.
 */
package unnamed;

public final class Placeholder {
    private static void onInit() {
    }

    private static void onRelease() {
    }
}
