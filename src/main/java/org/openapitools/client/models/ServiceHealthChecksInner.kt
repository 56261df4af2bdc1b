/*
 * One named health check with a nullable HealthStatus and a nullable message.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

data class ServiceHealthChecksInner (

    @Json(name = "name")
    val name: String?,

    @Json(name = "status")
    val status: HealthStatus?,

    @Json(name = "message")
    val message: String?

) {
    /**
    * Values: Ok,Degraded,Error
    */
    enum class HealthStatus(private val value: kotlin.String) {
        @Json(name = "Ok") Ok("Ok"),
        @Json(name = "Degraded") Degraded("Degraded"),
        @Json(name = "Error") Error("Error");
    }
}
