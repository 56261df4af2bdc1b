/*
 * Serializable holder for a list of credential strings, which Gson reads from the claim key named
 * in @SerializedName.
 */
package no.evvitix.apps.trumf.objects

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInfoModel(
    @SerializedName("http://id.trumf.no/claims/webauthn-credential")
    var credentialList: List<String>
) : Serializable
