/*
 * Request body pairing a required Operation with optional sessionId, memberId and
 * notificationApiHint strings.
 */
package org.openapitools.client.models

import com.squareup.moshi.Json

/**
 * @param sessionId Session ID
 */

data class GenerateRequestModel(
    @Json(name = "operation")
    val operation: GenerateRequestModel.Operation,
    @Json(name = "sessionId")
    val sessionId: kotlin.String?,
    @Json(name = "memberId")
    val memberId: kotlin.String?,
    @Json(name = "notificationApiHint")
    val notificationApiHint: kotlin.String?
) {

    /**
     * Values: id,payment,pay,mpay
     */
    enum class Operation(private val value: kotlin.String){
        
        @Json(name = "id")
        id("id"),
        
        @Json(name = "payment")
        payment("payment"),
        
        @Json(name = "pay")
        pay("pay"),
        
        @Json(name = "mpay")
        mpay("mpay");
    }
}
