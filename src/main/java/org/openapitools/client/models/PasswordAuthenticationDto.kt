package org.openapitools.client.models

import E4.g_2

/**
 * Holds only the password, which may be null; nothing here checks it.
 */
data class PasswordAuthenticationDto (

    @g_2(name = "password")
    val password: String?,

    )
