package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Map;

import app.inapp.MessagingDelegate;

/**
 * Main entry point for SAS Mobile Collector applications. This is configured via a properties file and uses an internal
 * ActivityTracker to establish session status by automatically tracking App activity.
 */
public abstract class SasCollector {

    /**
     * This tag is shared by the log calls of the collector classes.
     */
    protected static final String TAG = "SasCollector";

    private static SasCollector instance = null;

    /**
     * Interface for identity detach callbacks.
     */
    public interface DetachCallback {
        /**
         * Called to notify completion of the task.
         * @param success True if the task was successful.
         */
        public void onResult(boolean success);
    }

    /**
     * Interface for identity callbacks.
     */
    public interface IdentityCallback {
        /**
         * Called to send notification of the attachment result.
         * @param attached Indicates whether the identify was attached or not.
         */
        public void onResult(boolean attached);
    }

    /**
     * Session callback interface
     */
    public interface SessionCallback {}

    /**
     * Interface for result of mobile message registration
     */
    public interface MobileMessageCallback {
        /**
         * Called to notify completion of the task.
         * @param success True if the task was successful
         */
        public void onResult(boolean success);
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    SasCollector() {}

    /**
     * Returns the SAS Mobile Collector instance, creating it on first use.
     */
    public static SasCollector getInstance() {
        if (null == instance) {
            // The first call creates the only instance. Nothing shown replaces or clears it,
            // shutdown included.
            instance = new SasCollectorBase(){}; // Abstract instantiation
        }
        return instance;
    }

    /**
     * Adds a named app event with additional data.
     */
    public abstract void addAppEvent(final String spotId, final Map additionalData);

    /**
     * Detaches the current identity association.
     */
    public abstract void detachIdentity(final DetachCallback listener);

    /**
     * Returns the application ID.
     */
    public abstract String getApplicationId();

    /**
     * Returns the application version.
     */
    public abstract String getApplicationVersion();

    /**
     * Returns the current device ID.
     */
    public abstract String getDeviceId();

    /**
     * Gets the application delegate for processing mobile message actions.
     */
    public abstract MessagingDelegate getMobileMessagingDelegate();

    /**
     * Returns the tenant ID.
     */
    public abstract String getTenantId();

    /**
     * Returns the tagging server.
     */
    public abstract String getTagServer();

    /**
     * Handles the data received for a mobile message.
     * @return boolean
     */
    public abstract boolean handleMobileMessage(final Map bundleData);

    /**
     * Sends the specified identity to mobile collector.
     */
    public abstract void identity(final String type, final String value, final IdentityCallback listener);

    /**
     * A no-op by default. SasCollectorBase overrides it and calls this at the end of its own
     * initialize.
     */
    public void initialize(Context context) {}

    /**
     * Indicates if the collector is already initialized.
     */
    public abstract boolean isInitialized();

    /**
     * Information about the device's current configuration has changed.
     */
    public abstract void onConfigurationChanged(Configuration config);

    /**
     * Registers application with the mobile message server without a callback.
     */
    public abstract void registerForMobileMessages(final String token);

    /**
     * Registers application with the mobile message server.
     */
    public abstract void registerMobileMessages(final String token, final MobileMessageCallback listener);

    /**
     * Sets the delegate for handling mobile message actions.
     */
    public abstract void setMobileMessagingDelegate(MessagingDelegate delegate);

    /**
     * Sets the notification channel ID for handling push notifications.
     */
    public abstract void setPushNotificationChannelId(final String channelId);

    /**
     * Stops event tracking and resets the SASCollector state.
     */
    public abstract void shutdown();
}
