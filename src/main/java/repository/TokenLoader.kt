package repository

import auth.AuthManager

/**
 * Loads the access token when none is stored yet, refreshing the session if it has to.
 */
object TokenLoader {
    suspend fun getInitialToken(): String? = AuthManager.getInstance().getAccessToken()
}
