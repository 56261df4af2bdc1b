package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * Session revocation
 * @param postLogoutRedirectUri Post logout redirect uri
 * @param sessionId Session ID
 * @param clientId Client ID
 */

data class LogOutDto (
    @Json(name = "postLogoutRedirectUri")
    val postLogoutRedirectUri: kotlin.String?,
    @Json(name = "sessionId")
    val sessionId: kotlin.String?,
    @Json(name = "clientId")
    val clientId: kotlin.String?
)
