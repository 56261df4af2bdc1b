/*
 * Implements three session calls against remote endpoints. generateQrCode sends an authenticated
 * {"operation":"id"} post and maps the reply through handleResult into a FetchQrCodeResponse.
 * forceLogOut and logout identify the session by the "sid" claim of a JWT. forceLogOut takes the
 * token from the stored session and sends it without a bearer header. logout takes a refreshed
 * token and also sends it as the bearer header. Both return the raw Response still open on
 * success, so the caller must close it.
 */
package app.auth

import auth.AuthManager
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import network.await
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.api.ApiException
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse
import no.evvitix.apps.trumf.objects.ForceLogOutDTO
import no.evvitix.apps.trumf.objects.LogOutDTO
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import util.Logger
import javax.net.ssl.HttpsURLConnection

class SessionApi(
    private val client: OkHttpClient,
) : BaseApiClient() {

    companion object {
        private val TAG = SessionApi::class.java.simpleName
    }

    suspend fun generateQrCode(): ApiResult<FetchQrCodeResponse> {

        val request = (requestBuilder()).apply {
            url(Logger.getBaseUrl() + "/medlem/qrcodes/v1/generate")
            method(
                "POST",
                jsonRequestBody {
                    name("operation").value("id")
                }
            )
        }.build()
        val call = (client.newCall(request))

        try {
            val response = call.await()
            return handleResult(
                response,
                "Error calling /medlem/qrcodes/v1/generate"
            ) {
                val gson = Gson()
                gson.fromJson(
                    it.body?.string() ?: throw ApiException("Empty response from /medlem/qrcodes/v1/generate"),
                    FetchQrCodeResponse::class.java
                )
            }
        } catch (e: Exception) {
            // Every failure, including the ApiException thrown by handleResult for non-401 errors,
            // is rethrown as a new ApiException carrying only the message text.
            throw ApiException(e.message.toString())
        }
    }

    suspend fun forceLogOut(): ApiResult<Response> {

        val accessToken = Logger.session.accessToken()
        if (accessToken.isNullOrEmpty()) {
            throw ApiException("JWT token missing")
        }

        // The subject and the "sid" claim both come from the token payload, and both must be
        // non-empty before the request is built.
        val jwtToken = JWT(accessToken)
        val sessionId = jwtToken.getClaim("sid").asString()
        val sessionSubjectId = jwtToken.subject

        if (sessionId.isNullOrEmpty() || sessionSubjectId.isNullOrEmpty()) {
            throw ApiException("Session id or subject id missing from access token")
        }

        val logOutBody = ForceLogOutDTO(sessionId, sessionSubjectId)
        val gson = Gson()

        val data = gson.toJson(logOutBody).toRequestBody(getJsonMediaType())

        // requestBuilder(false) leaves out the Authorization header, so this endpoint sees the
        // session only through the body.
        val request = (requestBuilder(false)).apply {
            url(TrumfApplication.instance.getString(R.string.OAuthAuthorizationEndpoint) + "/trumfid/logout/force")
            post(
                data
            )
        }.build()
        val call = (client.newCall(request))

        val response = call.await()
        // Only exactly 200 counts as success; any other status closes the response and throws with
        // the numeric code as the message, e.g. "404".
        if (response.code != HttpsURLConnection.HTTP_OK) {
            response.close()
            throw ApiException(response.code.toString())
        }
        return ApiResult.Success(response)
    }

    suspend fun logout(): ApiResult<Response> {

        // A separate client with redirects disabled lets the expected 302 reach the code below
        // instead of being followed.
        val noRedirectClient =
            OkHttpClient().newBuilder().followRedirects(false).build()

        val jwt = AuthManager.getInstance().awaitRefreshedToken() ?: ""

        if (jwt.isEmpty()) {
            // The text "401" matches the status-code style of the other failures in this class.
            throw ApiException("401")
        }

        val jwtToken = JWT(jwt)
        val sessionId = jwtToken.getClaim("sid").asString()
        val redirectUrl =
            TrumfApplication.instance.getString(R.string.trumf_app_scheme) + "://oauth/logout/redirect"

        val logOutBody = LogOutDTO(Logger.clientId, redirectUrl,
            sessionId ?: throw ApiException("Session id missing from access token"))
        val gson = Gson()
        val dataStr = gson.toJson(logOutBody)
        Logger.log(TAG, dataStr)
        val data = dataStr.toRequestBody(getJsonMediaType())
        Logger.log(TAG, data.toString())

        // requestBuilder(true) awaits the token again and sends it as the bearer header, alongside
        // the sid taken from the token above.
        val request = (requestBuilder(true)).apply {
            url(TrumfApplication.instance.getString(R.string.OAuthAuthorizationEndpoint) + "/trumfid/logout")
            post(
                data
            )
        }.build()
        val call = (noRedirectClient.newCall(request))

        // The logout endpoint answers with a redirect, which is not followed
        val response = call.await()
        // Only 302 is accepted. Any other status, including 200, closes the response and throws
        // with its code as the message.
        if (response.code != HttpsURLConnection.HTTP_MOVED_TEMP) {
            response.close()
            throw ApiException(response.code.toString())
        }
        return ApiResult.Success(response)
    }
}
