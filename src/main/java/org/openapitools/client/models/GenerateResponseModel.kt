/*
 * Response model with a required string code and required OffsetDateTime expiration.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class GenerateResponseModel (
    @Json(name = "code")
    val code: kotlin.String,
    @Json(name = "expiration")
    val expiration: java.time.OffsetDateTime
)
