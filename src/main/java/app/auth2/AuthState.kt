package app.auth2

/**
 * The sign-in state AuthRepository publishes.
 */
sealed class AuthState {
    object LoggedIn : AuthState()

    object NotLoggedIn : AuthState()

    data class SignedOut(val message: String) : AuthState()
}
