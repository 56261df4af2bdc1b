package org.openapitools.client.models

import E4.g_2
import java.math.BigDecimal

/**
 * Every field is nullable, so callers must handle any one being absent; version is a BigDecimal.
 */
data class NegotiationResponse (

    @g_2(name = "url")
    val url: String?,

    @g_2(name = "accessToken")
    val accessToken: String?,

    @g_2(name = "connectionId")
    val connectionId: String?,

    @g_2(name = "connectionToken")
    val connectionToken: String?,

    @g_2(name = "version")
    val version: BigDecimal?,

    @g_2(name = "availableTransports")
    val availableTransports: String?,

    @g_2(name = "error")
    val error: String?,

    )
