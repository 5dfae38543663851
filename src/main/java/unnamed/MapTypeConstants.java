/*
 * Holds three int constants, 0, 1 and 2, in a class that cannot be instantiated.
 */
package unnamed;

public final class MapTypeConstants {
	public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
	public static final int VALUE_TWO = 2;

    private MapTypeConstants() {
    }
}
