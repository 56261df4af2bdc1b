package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * User session for force logout
 * @param sessionId Session ID
 * @param subjectId Subject ID
 */

data class ForceLogoutDto (
    @Json(name = "sessionId")
    val sessionId: kotlin.String,
    @Json(name = "subjectId")
    val subjectId: kotlin.String
)
