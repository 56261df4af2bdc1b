// Stand-in for org.piwik.sdk.Tracker of the Piwik/Matomo Android SDK (not served by any registry).
// Instead of dispatching to the analytics server it keeps what it was asked to track (unless opted
// out), so the app's tracking can be seen: getTracked() is this stand-in's own addition.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    private final TrackerConfig mConfig;
    private final List<TrackMe> mTracked = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mOptOut;

    Tracker(TrackerConfig config) {
        mConfig = config;
    }

    public void setOptOut(boolean optOut) {
        mOptOut = optOut;
    }

    public Tracker track(TrackMe trackMe) {
        if (!mOptOut) {
            trackMe.set("idsite", String.valueOf(mConfig.getSiteId()));
            mTracked.add(trackMe);
        }
        return this;
    }

    /** Stand-in only: every TrackMe tracked so far, oldest first. */
    public List<TrackMe> getTracked() {
        synchronized (mTracked) {
            return new ArrayList<>(mTracked);
        }
    }
}
