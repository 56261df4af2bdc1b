package app.net.connect

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log

import app.logging.Logger

import auth.AuthManager

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.api.ApiException
import no.evvitix.apps.trumf.objects.UserInfoModel

import t8.B_2
import t8.C_2
import t8.D_2
import t8.E_2
import t8.x_2
import t8.z_2

import T8.a

import java.io.StringReader
import java.io.StringWriter

class ConnectApi(private val client: z_2) {

    companion object {
        private val TAG = ConnectApi::class.java.simpleName
        private val JSON_MEDIA_TYPE = x_2.e.b("application/json")
    }

    /**
     * Builds a JSON object request body with JsonWriter.
     */
    private inline fun buildJsonBody(block: JsonWriter.() -> Unit): C_2 {
        val stringWriter = StringWriter()
        
        JsonWriter(stringWriter).use { writer ->
            writer.beginObject()
            block(writer)
            writer.endObject()
        }

        return C_2.a.c(stringWriter.toString(), JSON_MEDIA_TYPE)
    }

    /**
     * Parses error message from response body using JsonReader (streaming).
     */
    private fun parseErrorMessage(responseBody: E_2): String {
        val errorBody = responseBody.k()
        
        return try {
            JsonReader(StringReader(errorBody)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    if (reader.nextName() == "error") {
                        // This return leaves parseErrorMessage itself, so a matching "error" key
                        // ends parsing; a non-string value yields "Unknown".
                        return if (reader.peek() == JsonToken.STRING) {
                            reader.nextString()
                        } else {
                            "Unknown"
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
                ""
            }
        } catch (e: Exception) {
            // A body that is not a JSON object or is malformed is logged in full and yields an
            // empty message, not an exception.
            Log.e(TAG, "Cannot parse the error: $errorBody", e)
            ""
        }
    }

    /**
     * Extracts session ID from Set-Cookie header.
     */
    private fun extractSessionCookie(cookie: String): String {
        val objectName = "connect.sid="
        var start = cookie.indexOf(objectName)
        // A cookie without the session name is an error, not an empty id.
        if (start < 0) {
            throw ApiException("Cannot find $objectName")
        }
        
        start += objectName.length
        // For "a=1; connect.sid=abc; Path=/" this gives "abc"; with no following ";" the rest of
        // the header is taken.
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
            // Any parse failure, including a missing credential list, gives an empty list instead
            // of an error.
            Gson().fromJson(jsonString, UserInfoModel::class.java).credentialList.toList()
        } catch (e: Exception) {
            listOf()
        }
    }

    private fun handleLoginResponse(
        response: D_2,
        errorPrefix: String,
        onSuccess: (D_2) -> List<String>
    ): ConnectResult {
        if (response.D0()) {
            val cookies = response.p("set-cookie")
            // Only the first matching Set-Cookie header is used; sessionId stays null when none
            // carries the session name.
            val sessionId = cookies.firstOrNull { it.contains("connect.sid=") }
                ?.let { extractSessionCookie(it) }
            return ConnectResult.Success(sessionId, onSuccess(response))
        } else if (response.h() == 401) {
            return ConnectResult.Unauthorized
        } else {
            throwApiError(response, errorPrefix)
        }
    }

    private fun throwApiError(response: D_2, errorPrefix: String): Nothing {
        val errorBody = response.a()
        if (errorBody != null) {
            throw ApiException("$errorPrefix; ${parseErrorMessage(errorBody)}")
        } else {
            throw ApiException(errorPrefix)
        }
    }

    suspend fun fetchUserInfo(): ConnectResult {
        val token = AuthManager.getInstance().refreshAuthState()
        // Only the token's presence is logged, never its value.
        Logger.debug("connectionFromURLString: add Token : ${if (token != null) "<hidden>" else null}")
        val builder = B_2.a_2().o(TrumfApplication.getInstance().getString(R.string.connect_endpoint) + "/connect/userinfo")
            .j("POST", buildJsonBody {  })
        // Without a token the request goes out with no Authorization header.
        if (token != null) {
            builder.a("Authorization", "Bearer $token")
        }
        val request = builder.b()

        val response = client.G(request).a()

        // The body is read on the IO dispatcher; it is null when the response carries none.
        val responseBody = withContext(Dispatchers.IO) { response.a()?.k() }
        return handleLoginResponse(response, "Error calling /connect/userinfo") {
            val jsonString = responseBody
                ?: throw ApiException("Empty response from /connect/userinfo")
            parseUserInfo(jsonString)
        }
    }
}
