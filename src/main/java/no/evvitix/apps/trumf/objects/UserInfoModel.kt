package no.evvitix.apps.trumf.objects

import n4.c_2
import java.io.Serializable

/**
 * Serializable, so the list's runtime type must itself be serializable.
 */
data class UserInfoModel(
    @c_2("http://id.trumf.no/claims/webauthn-credential")
    var credentialList: List<String>
) : Serializable
