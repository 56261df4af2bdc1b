package org.openapitools.client.models

import E4.g_2

/**
 * rememberMeSms is a nullable Boolean, so null is distinct from false.
 */
data class SmsCodeDto (

    @g_2(name = "otp")
    val otp: String?,

    @g_2(name = "rememberMeSms")
    val rememberMeSms: Boolean?,

    )
