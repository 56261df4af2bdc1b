package signin

/**
 * The sign-in state MainActivity follows.
 */
sealed class SignInState {
    object Initial : SignInState()

    object SignedIn : SignInState()

    data class SignedOut(val message: String? = null) : SignInState()
}
