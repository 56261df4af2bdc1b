/*
 * JSON model carrying one nullable phoneNumber string under the same key.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class ValidateUserDto (

    @Json(name = "phoneNumber")
    val phoneNumber: String?,

    )
