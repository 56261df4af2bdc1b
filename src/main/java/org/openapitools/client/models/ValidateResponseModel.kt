/*
 * Validation result in which isValid is non-null, while expiration, error and an untyped data
 * payload may be null.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json
import java.time.OffsetDateTime

data class ValidateResponseModel (

    @Json(name = "isValid")
    val isValid: Boolean,

    @Json(name = "expiration")
    val expiration: OffsetDateTime?,

    @Json(name = "error")
    val error: String?,

    @Json(name = "data")
    val data: kotlin.Any?,

    )
