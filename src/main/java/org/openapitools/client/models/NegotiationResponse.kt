/*
 * Moshi JSON model for a negotiation reply, carrying connection details, two tokens, a version and
 * an error text.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json
import java.math.BigDecimal

/**
 * Every property is nullable, so any of them can be null after decoding.
 */
data class NegotiationResponse (

    @Json(name = "url")
    val url: String?,

    @Json(name = "accessToken")
    val accessToken: String?,

    @Json(name = "connectionId")
    val connectionId: String?,

    @Json(name = "connectionToken")
    val connectionToken: String?,

    @Json(name = "version")
    val version: BigDecimal?,

    @Json(name = "availableTransports")
    val availableTransports: String?,

    @Json(name = "error")
    val error: String?,

    )
