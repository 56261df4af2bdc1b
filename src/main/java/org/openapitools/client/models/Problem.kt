/*
 * JSON model for an error report: type, href and instance are URIs, status is an integer, and all
 * fields are nullable.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json
import java.net.URI

data class Problem (

    @Json(name = "type")
    val type: URI?,

    @Json(name = "href")
    val href: URI?,

    @Json(name = "title")
    val title: String?,

    @Json(name = "status")
    val status: Int?,

    @Json(name = "detail")
    val detail: String?,

    @Json(name = "instance")
    val instance: URI?,

    )
