package no.evvitix.apps.trumf.objects

/**
 * Registration requirement
 * Value is used to switch between enums
 */
enum class RegistrationRequiredDTO(val value: String) {

    RegistrationRequired(value = "registration_required"),

    CompanyRegistrationRequired(value = "company_registration_required");

    companion object {
        /**
         * Exact, case-sensitive match on value. Unknown or differently cased strings give null
         * rather than an exception.
         */
        fun fromValue(value: String): RegistrationRequiredDTO? =
            RegistrationRequiredDTO.values().firstOrNull { it.value == value}
    }
}
