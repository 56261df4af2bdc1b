/*
 * EventLogger that discards every event's name and Bundle and only writes one fixed message to the
 * Crashlytics logger.
 */
package app.logging;

import app.crashlytics.CrashlyticsLogger;

import android.os.Bundle;

public class SkippingEventLogger implements EventLogger {
    @Override
    public void logEvent(String eventName, Bundle eventData) {
        CrashlyticsLogger.getLogger().log("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
