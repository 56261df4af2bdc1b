/*
 * Runs an OAuth authorization-code login through AppAuth and keeps its tokens fresh for the rest
 * of the app. startAuthorization builds the request and returns the browser intent.
 * handleAuthResult then trades the returned code for tokens, stores the AuthState and broadcasts
 * the access token. getAccessToken serializes refreshes behind a mutex and turns the
 * callback-based refresh into a suspend result. The stepUpRequired flag and the shared
 * AuthorizationService carry state between these calls, and clearSession and logout end the
 * session locally and on the server.
 */
package auth

import android.content.Intent
import android.net.Uri
import app.auth.ApiResult
import app.auth.SessionApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import clientauth.DefaultClientAuthentication
import com.auth0.android.jwt.JWT
import constants.IntentAction
import dtk.DtkDialogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.SecurePrefs
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.objects.TrumfAccountType
import okhttp3.Response
import util.Logger
import viewmodel.AuthViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Callers share the eager instance from getInstance; the constructor defaults read their
 * configuration from DtkDialogConfig.
 */
class AuthManager(
    private val sessionApi: SessionApi = SessionApi(DtkDialogConfig.instance.apiConfig()),
    private val authConfig: AppAuthConfiguration = DtkDialogConfig.instance.authConfig()
) {

    /**
     * This must be assigned before clearSession runs, or that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authViewModel: AuthViewModel
    /**
     * Holds the persisted AuthState that refreshes read and that successful exchanges and changed
     * refreshes overwrite.
     */
    private val authStateStore    = AuthStateStore.getInstance()
    private val tokenStorage      = SecurePrefs.getInstance()
    /**
     * Lets only one refresh run at a time, but only for calls that go through getAccessToken;
     * awaitRefreshedToken called directly skips it.
     */
    private val mutex             = Mutex()

    /**
     * Created lazily by refreshAuthState and replaced by startAuthorization; while it is null,
     * handleAuthResult starts no token exchange.
     */
    private var authService: AuthorizationService? = null
    /**
     * Set by startAuthorization and read and reset by the next buildAuthRequest, so it affects
     * only one request.
     */
    private var stepUpRequired = false

    companion object {
        private val TAG = AuthManager::class.java.simpleName
        private val instance = AuthManager()

        @Synchronized
        fun getInstance(): AuthManager = instance
    }

    // ── Config builders ───────────────────────────────────────────────────────

    private fun buildServiceConfiguration() = AuthorizationServiceConfiguration(
        Uri.parse("${TrumfApplication.appContext.getString(R.string.OAuthAuthorizationEndpoint)}/connect/authorize"),
        Uri.parse("${TrumfApplication.appContext.getString(R.string.OAuthAuthorizationEndpoint)}/connect/token"),
        null,
        Uri.parse("${TrumfApplication.appContext.getString(R.string.OAuthAuthorizationEndpoint)}/connect/endsession")
    )

    /**
     * Joins the acr values with spaces, so sessionId "abc" on a Corporate account during step-up
     * sends acr_values "appint:abc company ral:substantial". With no session, a non-Corporate
     * account and no step-up, the parameter is left out.
     */
    private fun buildAuthRequest(accountType: TrumfAccountType, sessionId: String?): AuthorizationRequest {
        val config = buildServiceConfiguration()
        val builder = AuthorizationRequest.Builder(
            config,
            Logger.clientId,
            ResponseTypeValues.CODE,
            Uri.parse("${TrumfApplication.appContext.getString(R.string.OAuth_scheme_name)}://oauth/redirect")
        )
        val additional = HashMap<String, String>()
        val acrValues = mutableListOf<String>()
        if (sessionId != null) acrValues.add("appint:$sessionId")
        if (accountType == TrumfAccountType.Corporate) acrValues.add("company")
        var loginHint: String? = null
        if (stepUpRequired) {
            // The login hint is the subject of the stored ID token, so the user re-authenticates
            // as the same account.
            loginHint = JWT(Logger.idToken ?: "").subject
            Logger.log(TAG, "  ====  Adding hint for step up : $loginHint")
            acrValues.add("ral:substantial")
        }
        if (acrValues.isNotEmpty()) {
            additional["acr_values"] = acrValues.joinToString(" ")
        }
        // Reset here so that a later request built without a new step-up decision does not ask for
        // the higher level again.
        stepUpRequired = false
        return builder
            .setScope(TrumfApplication.appContext.getString(R.string.OAuthScope))
            .setLoginHint(loginHint)
            .setAdditionalParameters(additional)
            .build()
    }

    /**
     * Resumes with whatever the refresh callback delivers, which is null when no auth state is
     * stored.
     */
    suspend fun awaitRefreshedToken(forceRefresh: Boolean = false): String? =
        suspendCoroutine { continuation ->
            refreshAuthState(forceRefresh) { token ->
                continuation.resume(token)
            }
        }

    /**
     * Holding the lock across the whole refresh keeps concurrent callers from each sending the
     * same refresh token.
     */
    suspend fun getAccessToken(forceRefresh: Boolean = false): String? =
        mutex.withLock { awaitRefreshedToken(forceRefresh) }

    suspend fun isLoggedIn(): Boolean {
        // This refreshes tokens through getAccessToken. A null or empty token counts as logged out.
        val result = getAccessToken()
        return result != null && result.isNotEmpty()
    }

    // ── Broadcast helpers ─────────────────────────────────────────────────────

    private fun broadcastLoginSuccess(token: String) {
        Logger.log("Login token injected")
        val intent = IntentAction.LoginDidSucceed.toIntent()
        intent.putExtra("token", token)
        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get the token.
        LocalBroadcastManager.getInstance(tokenStorage.appContext).sendBroadcast(intent)
    }

    // ── OAuth flow ────────────────────────────────────────────────────────────

    private fun handleTokenExchangeResult(
        authState: AuthState,
        tokenRequest: TokenRequest,
        completion: (AuthorizationException?) -> Unit,
        response: TokenResponse?,
        ex: AuthorizationException?
    ) {
        if (response != null) {
            val token = response.accessToken
            // A response without an access token is not stored, and no error reaches the caller.
            if (token == null) {
                Logger.log(TAG, "Token Exchange failed.")
                completion(null)
                return
            }
            broadcastLoginSuccess(token)
            // The state is updated before saving, so the stored copy includes the new tokens.
            authState.update(response, ex)
            authStateStore.saveAuthState(authState)
            Logger.idToken = response.idToken
            Logger.setLoggedIn(true)
            Logger.log(TAG, String.format(
                "Token Response [ Access Token: %s, ID Token: %s , , Refresh Token: %s ]",
                response.accessToken != null, response.idToken != null, response.refreshToken != null
            ))
        } else {
            val msg = tokenRequest.jsonSerializeString()
            val errorMsg = ex?.stackTraceToString()
            println(
                """
                            authorization failed, check ex for more details $ex
                            for resp $msg 
                             $errorMsg    
                            """.trimIndent()
            )
        }
        completion(null)
    }

    private fun refreshAuthState(forceRefresh: Boolean, completion: (String?) -> Unit) {
        val state = authStateStore.authState
        if (state == null) {
            Logger.log(TAG, "Auth state is null. User is not logged in.")
            completion(null)
            return
        }
        // True forces a refresh, and false leaves AppAuth to refresh only when the token has
        // expired.
        state.setNeedsTokenRefresh(forceRefresh)
        // Kept so a network failure can fall back to the token that was already there.
        val previousAccessToken = state.accessToken
        if (authService == null) authService = AuthorizationService(tokenStorage.appContext, authConfig)
        authService?.let { service ->
            state.performActionWithFreshTokens(service) { newToken, idToken, ex ->
                handleRefreshResult(previousAccessToken, state, completion, newToken, idToken, ex)
            }
        } ?: completion(null)
    }

    private fun handleRefreshResult(
        previousToken: String?,
        authState: AuthState,
        completion: (String?) -> Unit,
        newToken: String?,
        idToken: String?,
        ex: AuthorizationException?
    ) {
        // If the refresh yields token B after A, the state is saved and B is returned. A network
        // error returns A, and any other error returns newToken.
        var token = previousToken
        if (ex != null) {
            Logger.log(TAG, "Token refresh failed with error $ex")
            // The general-error type with code 3 is handled as a network failure here, so the
            // stored token is reused.
            if (ex.type == AuthorizationException.TYPE_GENERAL_ERROR && ex.code == 3)
                Logger.log(TAG, "Network error, reusing stored token")
            else
                token = newToken
        } else {
            // The state is written only when the token changed, which avoids a store write on each
            // unchanged check.
            if (newToken != token) authStateStore.saveAuthState(authState)
            token = newToken
        }
        // The result is saved even when it is null.
        Logger.saveToken(token)
        completion(token)
    }

    fun startAuthorization(accountType: TrumfAccountType, sessionId: String?, completion: (Intent) -> Unit) {
        // Disposes the previous service before replacing it, so only one AuthorizationService
        // stays open.
        authService?.dispose()
        authService = AuthorizationService(tokenStorage.appContext, authConfig)
        // Step-up is chosen only when a stored state and the logged-in flag agree.
        if (authStateStore.authState != null && Logger.isLoggedIn()) {
            Logger.log(TAG, "Auth state is not null. User is logged in. Stepup required.")
            stepUpRequired = true
        } else {
            Logger.log(TAG, "Auth state is null. Stepup NOT required.")
        }
        val authRequest = buildAuthRequest(accountType, sessionId)
        authService?.let { completion(it.getAuthorizationRequestIntent(authRequest)!!) }
    }

    /**
     * The intent must not be null. If it carries neither a response nor an exception, or
     * authService is null, completion is never called.
     */
    fun handleAuthResult(intent: Intent?, completion: (AuthorizationException?) -> Unit) {
        Logger.log(TAG, "onAuthorizationActivityResult")
        val resp = AuthorizationResponse.fromIntent(intent!!)
        val ex   = AuthorizationException.fromIntent(intent)
        // The state starts from the authorization response, and the token response is added to it
        // later in handleTokenExchangeResult.
        val authState = AuthState(resp, ex)

        if (ex != null) {
            completion(ex)
            return
        }
        if (resp != null) {
            Logger.log(TAG, "Handled Authorization Response: ${resp.authorizationCode}")
            authService?.let { service ->
                val tokenRequest = resp.createTokenExchangeRequest()
                service.performTokenRequest(
                    tokenRequest,
                    DefaultClientAuthentication
                ) { response, e ->
                    handleTokenExchangeResult(authState, tokenRequest, completion, response, e)
                }
            }
        }
    }

    /**
     * Clears the stored state, the logged-in flag and the tokens, notifies the view model, and
     * then clears the session and user ids in Logger.
     */
    fun clearSession() {
        Logger.log(TAG, "onEndSessionActivityResult endSession completion")
        authStateStore.clearAuthState()
        Logger.setLoggedIn(false)
        authViewModel.onSessionEnded()
        Logger.clearTokens()
        Logger.setSessionId(null)
        Logger.setUserId(null)
    }

    /**
     * Asks the server to end the session. The server's redirect response goes to onSuccess; a
     * failure, with the status code as its message, goes to onError. Both run off the main thread.
     */
    fun logout(onError: (Exception) -> Unit, onSuccess: (Response?) -> Unit) {
        // Each call launches in a new IO scope that no lifecycle cancels.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = sessionApi.logout()
                // A result that is not a Success reaches onSuccess as null rather than onError.
                onSuccess((result as? ApiResult.Success)?.data)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }
}
