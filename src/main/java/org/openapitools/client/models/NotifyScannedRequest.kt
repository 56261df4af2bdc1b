package org.openapitools.client.models

import E4.g_2

/**
 * code is nullable here, unlike ValidateRequestModel, where it is required.
 */
data class NotifyScannedRequest (

    @g_2(name = "code")
    val code: String?,

    )
