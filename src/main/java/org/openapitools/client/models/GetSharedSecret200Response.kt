/*
 * Response model with two required strings, sharedSecret and prefix, both non-null.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class GetSharedSecret200Response (
    @Json(name = "sharedSecret")
    val sharedSecret: kotlin.String,
    @Json(name = "prefix")
    val prefix: kotlin.String
)
