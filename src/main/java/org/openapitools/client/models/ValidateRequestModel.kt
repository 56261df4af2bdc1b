/*
 * JSON request holding one code string, declared non-null unlike most sibling models.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class ValidateRequestModel (

    @Json(name = "code")
    val code: String

)
