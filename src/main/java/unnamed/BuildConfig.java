package unnamed;

/**
 * Application variant/flavor information.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.norvale.softphone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "norvale";
    public static final int VERSION_CODE = 1300499;
    public static final String VERSION_NAME = "1.30.4";
    public static final String APP_NAME = "Norvale Softphone";
}
