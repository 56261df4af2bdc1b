package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * @param phoneNumber Phone number of the user
 * @param birthDate Birthdate of the user
 */

data class ForgottenPasswordDto (
    @Json(name = "phoneNumber")
    val phoneNumber: kotlin.String?,
    @Json(name = "birthDate")
    val birthDate: java.time.LocalDate?
)
