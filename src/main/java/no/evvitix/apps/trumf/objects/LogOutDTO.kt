/*
 * Client ID, post-logout redirect URI and session ID grouped into one immutable logout value.
 */
package no.evvitix.apps.trumf.objects

data class LogOutDTO(
    private val clientId: String,
    private val postLogoutRedirectUri: String,
    private val sessionId: String
)
