package unnamed;

/**
 * Robolectric runs every test in one JVM and creates a new Application for each, while the app's
 * singletons live on from the test before. This drops what they keep, so the next
 * MainApplication.onCreate starts as on a fresh install.
 */
public final class AppTestState {

    private AppTestState() {
    }

    public static void reset() {
        SettingsCache.getInstance().clear();
        AppSettings.getInstance().reset();
        AppUpdateManager.reset();
        AccountManager2 accountManager = AccountManager2.getInstance();
        accountManager.reset();
        EventBroadcaster.registerIfNeeded(accountManager);
    }
}
