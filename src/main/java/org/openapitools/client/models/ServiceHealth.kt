/*
 * Health report naming a service and its environment, with a nullable list of
 * ServiceHealthChecksInner check results.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class ServiceHealth (

    @Json(name = "serviceName")
    val serviceName: String?,

    @Json(name = "environmentName")
    val environmentName: String?,

    @Json(name = "checks")
    val checks: List<ServiceHealthChecksInner>?,

    )
