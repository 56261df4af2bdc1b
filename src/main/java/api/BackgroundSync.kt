package api

import integrity.IntegrityAttestor
import no.evvitix.apps.trumf.TrumfApplication
import util.Logger

/**
 * Integrity work done in the background for a signed-in user: the integrity token provider is
 * prepared ahead of the next assertion. A failure is only logged.
 */
object BackgroundSync {
    private val TAG = BackgroundSync::class.java.simpleName

    suspend fun run() {
        try {
            IntegrityAttestor.prepareProvider(TrumfApplication.appContext)
        } catch (e: Exception) {
            Logger.log(TAG, "Background integrity check failed: $e")
        }
    }
}
