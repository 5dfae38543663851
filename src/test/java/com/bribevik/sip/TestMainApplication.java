/*
 * The order matters: AppTestState is reset before MainApplication.onCreate runs, so the app's
 * startup never sees the previous test's singletons.
 */
package com.bribevik.sip;

import unnamed.AppTestState;

/**
 * Robolectric runs this in place of MainApplication in every test ("Test" + the manifest's
 * application class). Each test gets a new Application while the app's singletons live on in the
 * JVM; dropping their state first makes every test start as a fresh install.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        AppTestState.reset();
        super.onCreate();
    }
}
