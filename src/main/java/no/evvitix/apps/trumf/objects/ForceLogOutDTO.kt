/*
 * Session and subject identifiers grouped into one immutable value for a forced logout.
 */
package no.evvitix.apps.trumf.objects

data class ForceLogOutDTO(
    private val sessionId: String,
    private val subjectId: String
)
