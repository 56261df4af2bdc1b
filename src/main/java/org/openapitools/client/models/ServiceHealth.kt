package org.openapitools.client.models

import E4.g_2

/**
 * checks may be null as well as empty, so callers must handle both.
 */
data class ServiceHealth (

    @g_2(name = "serviceName")
    val serviceName: String?,

    @g_2(name = "environmentName")
    val environmentName: String?,

    @g_2(name = "checks")
    val checks: List<ServiceHealthChecksInner>?,

    )
