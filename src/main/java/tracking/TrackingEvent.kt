package tracking

import org.piwik.sdk.TrackMe
import org.piwik.sdk.Tracker

/**
 * One analytics event, built up and sent to the tracker that TrumfApplication.getTracker() makes.
 * The category, action and label go out as Piwik's event parameters e_c, e_a and e_n.
 */
class TrackingEvent private constructor() {
    private var category: String? = null
    private var action: String? = null
    private var label: String? = null

    fun event(category: String, action: String): TrackingEvent {
        this.category = category
        this.action = action
        return this
    }

    fun label(label: String?): TrackingEvent {
        this.label = label
        return this
    }

    /**
     * An error goes out as an event in the "Exception" category, its action naming the exception.
     */
    fun error(e: Throwable): TrackingEvent =
        event("Exception", "${e.javaClass.simpleName}: ${e.message}")

    fun send(tracker: Tracker) {
        tracker.track(
            TrackMe()
                .set("e_c", category)
                .set("e_a", action)
                .set("e_n", label)
        )
    }

    companion object {
        @JvmStatic
        fun builder(): TrackingEvent = TrackingEvent()
    }
}
