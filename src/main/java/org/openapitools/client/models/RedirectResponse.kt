/*
 * JSON model carrying a single nullable redirect string under key redirect.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class RedirectResponse (

    @Json(name = "redirect")
    val redirect: String?,

    )
