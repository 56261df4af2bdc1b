package org.openapitools.client.models

import E4.g_2
import java.time.OffsetDateTime

/**
 * isValid is never null; data is Any?, so callers must check its type before use.
 */
data class ValidateResponseModel (

    @g_2(name = "isValid")
    val isValid: Boolean,

    @g_2(name = "expiration")
    val expiration: OffsetDateTime?,

    @g_2(name = "error")
    val error: String?,

    @g_2(name = "data")
    val data: kotlin.Any?,

    )
