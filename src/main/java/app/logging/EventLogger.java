package app.logging;

import android.os.Bundle;

/**
 * Sends a named event with its parameters to an analytics backend.
 */
public interface EventLogger {
    void logEvent(String eventName, Bundle eventData);
}
