package no.evvitix.apps.trumf.objects

import com.google.gson.annotations.SerializedName

/*
    Model for resolving request type
 */
data class ResolvedRequestDTO(
    @SerializedName("requestType")
    private var requestType: String,

    @SerializedName("requestId")
    private var requestId: String,

    @SerializedName("request")
    var request: String
)
