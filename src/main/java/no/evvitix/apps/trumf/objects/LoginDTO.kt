package no.evvitix.apps.trumf.objects

/*
    Data model for TrumfAccountType type
    Trumfaccount type can be trumf or corporate
 */
data class LoginDTO(
    var loginType : TrumfAccountType
)
