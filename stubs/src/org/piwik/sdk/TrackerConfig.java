// Stand-in for org.piwik.sdk.TrackerConfig of the Piwik/Matomo Android SDK (not served by any registry).
package org.piwik.sdk;

public class TrackerConfig {
    private final String mApiUrl;
    private final int mSiteId;
    private final String mTrackerName;

    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
        mTrackerName = trackerName;
    }

    public int getSiteId() {
        return mSiteId;
    }
}
