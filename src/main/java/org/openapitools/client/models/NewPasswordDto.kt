/*
 * JSON body carrying a single nullable newPassword string under that key.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class NewPasswordDto (

    @Json(name = "newPassword")
    val newPassword: String?,

    )
