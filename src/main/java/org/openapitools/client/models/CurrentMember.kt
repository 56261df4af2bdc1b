package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * Current member information
 */

data class CurrentMember (
    @Json(name = "displayName")
    val displayName: kotlin.String
)
