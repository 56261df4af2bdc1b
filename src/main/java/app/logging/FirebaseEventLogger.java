package app.logging;

import android.os.Bundle;

import app.analytics.AnalyticsConnector;

public class FirebaseEventLogger implements EventLogger {

    public FirebaseEventLogger(AnalyticsConnector analyticsConnector) {
    }

    @Override
    public void logEvent(String eventName, Bundle eventData) {
        // Always throws NullPointerException; the constructor keeps no reference to the connector.
        throw null;
    }
}
