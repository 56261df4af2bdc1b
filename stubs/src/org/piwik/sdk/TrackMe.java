// Stand-in for org.piwik.sdk.TrackMe of the Piwik/Matomo Android SDK (not served by any registry):
// the query parameters of one tracking call.
package org.piwik.sdk;

import java.util.HashMap;
import java.util.Map;

public class TrackMe {
    private final Map<String, String> mQueryParams = new HashMap<>();

    public synchronized TrackMe set(String key, String value) {
        if (value == null) mQueryParams.remove(key);
        else mQueryParams.put(key, value);
        return this;
    }

    public synchronized String get(String key) {
        return mQueryParams.get(key);
    }

    @Override
    public synchronized String toString() {
        return mQueryParams.toString();
    }
}
