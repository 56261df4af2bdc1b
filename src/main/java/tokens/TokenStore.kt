package tokens

/**
 * The access token that calls to the message hub's API send as their bearer token.
 */
object TokenStore {
    @Volatile
    private var accessToken: String? = null

    fun setAccessToken(token: String?) {
        accessToken = token
    }

    fun getAccessToken(): String? = accessToken
}
