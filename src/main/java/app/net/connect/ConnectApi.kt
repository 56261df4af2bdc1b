/*
 * Calls the connect user-info endpoint over OkHttp and turns the HTTP reply into a ConnectResult.
 * fetchUserInfo waits for a refreshed token from AuthManager, posts an empty JSON object with a
 * bearer header when a token exists, and reads the body on the IO dispatcher. handleLoginResponse
 * then branches on the status. Success yields the connect.sid cookie value plus the credential
 * list parsed with Gson, and 401 yields Unauthorized. Any other status throws ApiException
 * carrying the server's "error" field when it can be read.
 */
package app.net.connect

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log

import util.Logger

import auth.AuthManager

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.api.ApiException
import no.evvitix.apps.trumf.objects.UserInfoModel

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.StringReader
import java.io.StringWriter
import java.net.HttpURLConnection

class ConnectApi(private val client: OkHttpClient) {

    companion object {
        private val TAG = ConnectApi::class.java.simpleName
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }

    /**
     * Builds a JSON object request body with JsonWriter.
     */
    private inline fun buildJsonBody(block: JsonWriter.() -> Unit): RequestBody {
        val stringWriter = StringWriter()
        
        JsonWriter(stringWriter).use { writer ->
            writer.beginObject()
            // The block only writes fields between the object braces, so an empty block produces
            // "{}".
            block(writer)
            writer.endObject()
        }

        return stringWriter.toString().toRequestBody(JSON_MEDIA_TYPE)
    }

    /**
     * Parses error message from response body using JsonReader (streaming).
     */
    private fun parseErrorMessage(errorBody: String): String {
        return try {
            JsonReader(StringReader(errorBody)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    if (reader.nextName() == "error") {
                        // Because use is inline, this return leaves parseErrorMessage directly.
                        // For {"code":5,"error":"bad"} the code field is skipped and "bad" is
                        // returned, while {"error":null} gives "Unknown".
                        return if (reader.peek() == JsonToken.STRING) {
                            reader.nextString()
                        } else {
                            "Unknown"
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                // Reached only when no "error" key exists, giving an empty message; malformed JSON
                // lands in the catch and also yields an empty message.
                reader.endObject()
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot parse the error: $errorBody", e)
            ""
        }
    }

    /**
     * Extracts session ID from Set-Cookie header.
     */
    private fun extractSessionCookie(cookie: String): String {
        val cookieName = "connect.sid="
        var start = cookie.indexOf(cookieName)
        if (start < 0) {
            throw ApiException("Cannot find $cookieName")
        }
        
        // For "connect.sid=abc; Path=/" the start moves past the 12-character name and the end
        // stops at the semicolon, giving "abc"; without a semicolon the value runs to the string's
        // end.
        start += cookieName.length
        var end = cookie.indexOf(";", start)
        if (end < 0) {
            end = cookie.length
        }
        
        return cookie.substring(start, end)
    }

    /**
     * Parses user info response.
     */
    private fun parseUserInfo(jsonString: String): List<String> {
        Logger.debug("Got cred resp with result $jsonString")
        return try {
            // A parse failure yields an empty list, so a successful reply with unreadable JSON
            // still becomes Success with no credentials.
            Gson().fromJson(jsonString, UserInfoModel::class.java).credentialList.toList()
        } catch (e: Exception) {
            listOf()
        }
    }

    private fun handleLoginResponse(
        response: Response,
        responseBody: String?,
        errorPrefix: String,
        onSuccess: (Response) -> List<String>
    ): ConnectResult {
        if (response.isSuccessful) {
            val cookies = response.headers("set-cookie")
            // Only the first Set-Cookie header containing connect.sid is used; if none does, the
            // session id is null.
            val sessionId = cookies.firstOrNull { it.contains("connect.sid=") }
                ?.let { extractSessionCookie(it) }
            return ConnectResult.Success(sessionId, onSuccess(response))
        } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return ConnectResult.Unauthorized
        } else {
            throwApiError(responseBody, errorPrefix)
        }
    }

    private fun throwApiError(errorBody: String?, errorPrefix: String): Nothing {
        if (errorBody != null) {
            throw ApiException("$errorPrefix; ${parseErrorMessage(errorBody)}")
        } else {
            throw ApiException(errorPrefix)
        }
    }

    suspend fun fetchUserInfo(): ConnectResult {
        val token = AuthManager.getInstance().awaitRefreshedToken()
        // Logs only whether a token exists, masking its value.
        Logger.debug("connectionFromURLString: add Token : ${if (token != null) "<hidden>" else null}")
        val builder = Request.Builder().url(TrumfApplication.instance.getString(R.string.connect_endpoint) + "/connect/userinfo")
            .method("POST", buildJsonBody {  })
        if (token != null) {
            builder.addHeader("Authorization", "Bearer $token")
        }
        val request = builder.build()

        val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }

        // The body is read once into a string here, then reused both for success parsing and for
        // the error message.
        val responseBody = withContext(Dispatchers.IO) { response.body?.string() }
        return handleLoginResponse(response, responseBody, "Error calling /connect/userinfo") {
            // A successful reply with no body throws ApiException out of handleLoginResponse
            // instead of returning a result.
            val jsonString = responseBody
                ?: throw ApiException("Empty response from /connect/userinfo")
            parseUserInfo(jsonString)
        }
    }
}
