package org.openapitools.client.models

import E4.g_2

/**
 * code is non-nullable, so a value is required at construction.
 */
data class ValidateRequestModel (

    @g_2(name = "code")
    val code: String

)
