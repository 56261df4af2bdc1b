/*
 * Forwards each event name and Bundle to a Firebase Analytics AnalyticsConnector, which is
 * supplied once at construction and used for every call.
 */
package app.logging;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class FirebaseEventLogger implements EventLogger {
    /**
     * Passed as the origin argument of every logged event.
     */
    private static final String CRASHLYTICS_ORIGIN = "clx";
    private final AnalyticsConnector analyticsConnector;

    public FirebaseEventLogger(AnalyticsConnector analyticsConnector) {
        this.analyticsConnector = analyticsConnector;
    }

    @Override
    public void logEvent(String eventName, Bundle eventData) {
        // Logged through the connector with the Crashlytics origin.
        this.analyticsConnector.logEvent(CRASHLYTICS_ORIGIN, eventName, eventData);
    }
}
