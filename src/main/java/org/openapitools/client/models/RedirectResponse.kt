package org.openapitools.client.models

import E4.g_2

/**
 * redirect is a plain String rather than a URI, and may be null.
 */
data class RedirectResponse (

    @g_2(name = "redirect")
    val redirect: String?,

    )
