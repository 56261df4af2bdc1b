package no.evvitix.apps.trumf

import P8.b_2
import P8.e_2
import P8.f_2
import android.content.Context
import dtk.DtkApplication

class TrumfApplication: DtkApplication() {

    override fun onCreate() {
        super.onCreate()
        // Both are set here; reading them before onCreate runs throws.
        appContext = applicationContext
        instance = this
    }

    private var tracker: e_2? = null

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    @Synchronized
    fun getTracker(): e_2? {
        if (null == tracker) {
            tracker = b_2.e(this).h(
                f_2(
                    "https://analytics.example",
                    appContext.getString(R.string.piwik_site_id),
                    appContext.getString(R.string.piwik_url)
                )
            )
            tracker?.y(false)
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
