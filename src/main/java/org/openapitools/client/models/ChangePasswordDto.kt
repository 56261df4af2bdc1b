package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * @param newPassword New password
 * @param oldPassword Old password
 */

data class ChangePasswordDto (
    @Json(name = "newPassword")
    val newPassword: kotlin.String?,
    @Json(name = "oldPassword")
    val oldPassword: kotlin.String?
)
