package app.net.connect

/**
 * The answer of the connect server's user info: the session id from its cookie (null when none
 * came) with the user's credentials, or Unauthorized on a 401.
 */
sealed class ConnectResult {
    data class Success(val sessionId: String?, val credentials: List<String>) : ConnectResult()

    object Unauthorized : ConnectResult()
}
