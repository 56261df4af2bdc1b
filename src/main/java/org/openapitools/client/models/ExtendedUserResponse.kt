package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * User response holding the current member
 */

data class ExtendedUserResponse (
    @Json(name = "currentMember")
    val currentMember: CurrentMember
)
