// Stand-in for the Piwik (now Matomo) Android tracker SDK, org.piwik.sdk 3.x, which no registry serves.
// Only the members this app calls: Piwik.getInstance(context).newTracker(config).
package org.piwik.sdk;

import android.content.Context;

public class Piwik {
    private static Piwik sInstance;
    private final Context mContext;

    private Piwik(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Piwik getInstance(Context context) {
        if (sInstance == null) sInstance = new Piwik(context);
        return sInstance;
    }

    public synchronized Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
