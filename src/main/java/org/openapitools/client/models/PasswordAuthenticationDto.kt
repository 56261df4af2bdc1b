/*
 * JSON model with one nullable password field, mapped to key password.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class PasswordAuthenticationDto (

    @Json(name = "password")
    val password: String?,

    )
