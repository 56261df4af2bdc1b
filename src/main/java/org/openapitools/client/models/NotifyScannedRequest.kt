/*
 * JSON model holding one nullable code string, serialized under key code.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class NotifyScannedRequest (

    @Json(name = "code")
    val code: String?,

    )
