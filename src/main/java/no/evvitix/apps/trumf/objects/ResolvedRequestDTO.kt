package no.evvitix.apps.trumf.objects

import n4.c_2

/*
    Model for resolving request type
 */
data class ResolvedRequestDTO(
    @c_2("requestType")
    private var requestType: String,

    @c_2("requestId")
    private var requestId: String,

    @c_2("request")
    var request: String
)
