/*
 * Holds the integer constant app_name inside a non-instantiable nested StringIds class.
 */
package unnamed;

public final class ResourceIds2 {

    private ResourceIds2() {}

    public static final class StringIds {

        public static final int app_name = 2131689563;

        private StringIds() {}
    }
}
