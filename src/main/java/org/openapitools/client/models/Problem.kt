package org.openapitools.client.models

import E4.g_2
import java.net.URI

/**
 * type, href and instance are typed as URI; every field may be null.
 */
data class Problem (

    @g_2(name = "type")
    val type: URI?,

    @g_2(name = "href")
    val href: URI?,

    @g_2(name = "title")
    val title: String?,

    @g_2(name = "status")
    val status: Int?,

    @g_2(name = "detail")
    val detail: String?,

    @g_2(name = "instance")
    val instance: URI?,

    )
