package com.ralnoro.mkt.mobile.sdk;

import android.app.Application;
import android.content.res.Configuration;

import app.collector.SasLog;

/**
 * Application base class that initializes the SASCollector with the Application context in
 * the onCreate method and forwards configuration changes to it.
 */
public abstract class SasApplication extends Application {

    private final String tag = SasApplication.class.getSimpleName();

    /**
     * Implements necessary configuration change operations.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // getInstance creates the collector if needed. Before initialize, the forwarded change is
        // ignored.
        SasCollector.getInstance().onConfigurationChanged(config);
    }

    /**
     * Begins the application lifecycle and initializes the SASCollector for the given context.
     */
    @Override
    public void onCreate() {
        // super.onCreate runs before the collector is initialized with this Application. A
        // subclass overriding onCreate must call super for collection to start.
        super.onCreate();
        SasLog.logDebug(tag, "Created "+ SasApplication.class.getSimpleName() +" "+ this.getClass().getName());
        SasCollector.getInstance().initialize(this);
    }
}
