/*
 * Response model wrapping a single required challenge string from JSON.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class IntegrityChallengeGet200Response (
    @Json(name = "challenge")
    val challenge: kotlin.String
)
