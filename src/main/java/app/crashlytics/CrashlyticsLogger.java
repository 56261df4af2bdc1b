/*
 * Keeps one shared logger, fetched with getLogger, that writes each message to Android's debug log
 * under the FirebaseCrashlytics tag.
 */
package app.crashlytics;

import android.util.Log;

/**
 * The Crashlytics debug log, shared under the FirebaseCrashlytics tag.
 */
public final class CrashlyticsLogger {
    private static final CrashlyticsLogger LOGGER = new CrashlyticsLogger("FirebaseCrashlytics");
    private final String tag;

    private CrashlyticsLogger(String tag) {
        this.tag = tag;
    }

    public static CrashlyticsLogger getLogger() {
        return LOGGER;
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
