/*
 * An implementer handles account choice, token refresh, device info and log-out.
 */
package interfaces

import no.evvitix.apps.trumf.objects.TrumfAccountType

/** Sign-in requests from the web app. */
interface AuthenticationInterface {
    fun onAccountTypeSelected(accountType: TrumfAccountType)

    fun refreshToken(forceRefresh: Boolean)

    fun onDeviceInfoRequested()

    fun logOut(sendEmptyToken: Boolean)
}
