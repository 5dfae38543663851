package unnamed;

/**
 * Drops what the app's singletons keep from an earlier test in this JVM, so that the next
 * MainApplication.onCreate starts as on a fresh install (see com.bribevik.sip.TestMainApplication).
 */
public final class AppTestState {

    private AppTestState() {
    }

    public static void reset() {
        SettingsCache.getInstance().clear();
        AppSettings.getInstance().reset();
        AppUpdateManager.reset();
        // Before the first install there is no bus and nothing to reset.
        if (EventBus.defaultInstance != null) {
            AccountManager2 accountManager = AccountManager2.getInstance();
            accountManager.reset();
            EventBroadcaster.registerIfNeeded(accountManager);
        }
    }
}
