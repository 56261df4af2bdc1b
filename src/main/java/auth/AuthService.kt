package auth

import com.ralnoro.mkt.mobile.sdk.SasCollector
import util.Logger

/**
 * Ties the signed-in member to the SAS collector: the member id is attached as the device's
 * identity, and a reset detaches it again.
 */
class AuthService {

    fun registerMemberId(memberId: String) {
        SasCollector.getInstance().identity(IDENTITY_TYPE, memberId) { attached ->
            Logger.debug(TAG, "SASCollector identity attached: $attached")
        }
    }

    fun reset() {
        SasCollector.getInstance().detachIdentity { detached ->
            Logger.debug(TAG, "SASCollector identity detached: $detached")
        }
    }

    companion object {
        private val TAG = AuthService::class.java.simpleName
        private const val IDENTITY_TYPE = "customer_id"
        private val instance = AuthService()

        @Synchronized
        fun getInstance(): AuthService = instance
    }
}
