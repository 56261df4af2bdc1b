package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * @param phoneNumber Phone number of the user
 * @param birthDate Birthdate of the user
 * @param companyUser Whether the user is a company user
 */

data class ForgottenPasswordExternalDto (
    @Json(name = "phoneNumber")
    val phoneNumber: kotlin.String?,
    @Json(name = "birthDate")
    val birthDate: java.time.LocalDate?,
    @Json(name = "companyUser")
    val companyUser: kotlin.Boolean?
)
