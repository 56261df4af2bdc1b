package org.openapitools.client.models

import E4.g_2

/**
 * phoneNumber is a nullable String; this type applies no format check.
 */
data class ValidateUserDto (

    @g_2(name = "phoneNumber")
    val phoneNumber: String?,

    )
