/*
 * Application class that publishes its context and itself through companion fields in onCreate and
 * creates one Piwik tracker on first request.
 */
package no.evvitix.apps.trumf

import org.piwik.sdk.Piwik
import org.piwik.sdk.Tracker
import org.piwik.sdk.TrackerConfig
import android.content.Context
import dtk.DtkApplication

class TrumfApplication: DtkApplication() {

    override fun onCreate() {
        super.onCreate()
        // getTracker reads appContext, so it is usable only after this assignment.
        appContext = applicationContext
        instance = this
    }

    private var tracker: Tracker? = null

    /**
     * Synchronized so that concurrent first calls build a single tracker. A site id string that is
     * not a number makes toInt throw NumberFormatException.
     */
    @Synchronized
    fun getTracker(): Tracker? {
        if (null == tracker) {
            tracker = Piwik.getInstance(this).newTracker(
                TrackerConfig(
                    "https://analytics.example",
                    appContext.getString(R.string.piwik_site_id).toInt(),
                    appContext.getString(R.string.piwik_url)
                )
            )
            tracker?.setOptOut(false)
        }
        return tracker
    }

    companion object {
        lateinit var appContext: Context

        /**
         * Singleton instance of this application
         */
        lateinit var instance: TrumfApplication
            private set
    }
}
