/*
 * JSON model pairing the otp string with the nullable rememberMeSms flag.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class SmsCodeDto (

    @Json(name = "otp")
    val otp: String?,

    @Json(name = "rememberMeSms")
    val rememberMeSms: Boolean?,

    )
