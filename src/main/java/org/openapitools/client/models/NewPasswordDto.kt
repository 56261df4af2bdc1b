package org.openapitools.client.models

import E4.g_2

/**
 * newPassword may be null; this type applies no length or content rule.
 */
data class NewPasswordDto (

    @g_2(name = "newPassword")
    val newPassword: String?,

    )
