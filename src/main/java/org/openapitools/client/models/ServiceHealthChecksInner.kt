package org.openapitools.client.models

import E4.g_2

/**
 * status may be null; otherwise it is one of the three HealthStatus values.
 */
data class ServiceHealthChecksInner (

    @g_2(name = "name")
    val name: String?,

    @g_2(name = "status")
    val status: HealthStatus?,

    @g_2(name = "message")
    val message: String?

) {
    /**
    * Values: Ok,Degraded,Error
    */
    enum class HealthStatus(private val value: kotlin.String) {
        @g_2(name = "Ok") Ok("Ok"),
        @g_2(name = "Degraded") Degraded("Degraded"),
        @g_2(name = "Error") Error("Error");
    }
}
