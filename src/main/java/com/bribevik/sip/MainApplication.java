/*
 * Application entry point that sets up process-wide services in a fixed order: logging, event bus
 * options, settings, the update check, notification channels, theme colors, the audio loader and
 * activity lifecycle tracking. It also keeps itself in a static field that getInstance returns
 * once onCreate has begun.
 */
package com.bribevik.sip;

import android.app.Application;
import android.content.Context;

import unnamed.ActivityLifecycleDispatcher;
import unnamed.AppConfig;
import unnamed.AppReset;
import unnamed.AppUpdateManager;
import unnamed.AsyncTaskExecutor;
import unnamed.AudioLoader;
import unnamed.AudioLoaderHolder;
import unnamed.EventBus;
import unnamed.EventBusConfig;
import unnamed.Logger;
import unnamed.NotificationChannels;
import unnamed.ThemeDrawables;

public class MainApplication extends Application
{
	private AppConfig settings;
	private AppUpdateManager updateInfo;

	private static MainApplication instance;
	/**
	 * Throws IllegalStateException when called before onCreate has stored the instance.
	 */
	public static MainApplication getInstance()
	{
		if(instance == null)
		{
			throw new IllegalStateException("Application not created yet!");
		}
		return instance;
	}

	@Override
	public void onCreate()
	{
		// Stored first, so code reached from the rest of onCreate can already call getInstance.
		instance = this;

		// Logging Setup
		Logger.resetLogLevel();
		Logger.setDisabled(AppReset.isSupported());

		// EventBus Setup
		EventBusConfig eventBusConfig = EventBus.getConfig();
		// No-subscriber and subscriber-exception events are neither posted nor logged, and
		// subscriber exceptions are rethrown only in debug builds; every option is set before
		// install() is called.
		eventBusConfig.sendNoSubscriberEvent = false;
		eventBusConfig.sendSubscriberExceptionEvent = false;
		eventBusConfig.logNoSubscriberEvents = false;
		eventBusConfig.logSubscriberExceptions = false;
		eventBusConfig.throwSubscriberException = AppReset.isDebugBuild();
		eventBusConfig.install();

		// Load settings
		Logger.logInfo(this, "Loading Preferences");
		// Settings are initialized before the update manager is first obtained below.
		settings = AppConfig.getInstance();
		settings.init(this);

		// Process updates/first start
		Logger.logInfo(this, "Running Update");
		updateInfo = AppUpdateManager.getInstance();
		// An oldVersion of -1 marks a first start; it is only logged, and the update check below
		// runs either way.
		if(updateInfo.oldVersion == -1)
		{
			Logger.logInfo(updateInfo, "First Start Detected!");
		}
		if(updateInfo.isUpdateNeeded())
		{
			Logger.logInfo(updateInfo, "Update Detected!");
			// The update runs on a pool thread so onCreate is not blocked; StartActivity waits on
			// AccountManager2.isLoading() meanwhile.
			AsyncTaskExecutor.executeOnThreadPool(new AppUpdateManager.UpdateTask(updateInfo.oldVersion, updateInfo.currentVersion), new Context[]{this});
		}
		else
		{
			Logger.logInfo(updateInfo, "No Update Detected!");
		}

		// Set Initial Notification Channels
		NotificationChannels.createChannels(this);

		ThemeDrawables.getInstance().initColors(this);

		// audio Loader
		AudioLoaderHolder.InstanceHolder.INSTANCE.manager = new AudioLoader(this);

		// Set Activity Tracker
		registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher());


		super.onCreate();
	}
}
