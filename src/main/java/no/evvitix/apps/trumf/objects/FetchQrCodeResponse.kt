/*
 * QR code string paired with an expiration time, which isExpired compares against the current
 * time.
 */
package no.evvitix.apps.trumf.objects

import java.util.Date

data class FetchQrCodeResponse(
    var code: String,
    private var expiration: Date
) {

    fun isExpired(): Boolean {
        return try{
            // If reading expiration throws NullPointerException, the code counts as expired.
            expiration.before(Date())
        } catch (e: NullPointerException) {
            true
        }
    }
}
