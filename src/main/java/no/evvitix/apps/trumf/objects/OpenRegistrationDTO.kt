package no.evvitix.apps.trumf.objects

/*
    Data model for registration data
 */
data class OpenRegistrationDTO(
    private val phoneNumber: String,
    private val registrationType: TrumfAccountType
)
