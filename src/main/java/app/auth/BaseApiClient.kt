/*
 * Provides the shared HTTP plumbing for API clients built on OkHttp. Subclasses use
 * jsonRequestBody to build a JSON body and requestBuilder to start a request, which optionally
 * carries a bearer token. After executing the call, they pass the Response to handleResult, which
 * turns it into an ApiResult. On failure, handleResult throws an ApiException whose text combines
 * the caller's message with the server's "error" field.
 */
package app.auth

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import auth.AuthManager
import no.evvitix.apps.trumf.api.ApiException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.StringReader
import java.io.StringWriter
import javax.net.ssl.HttpsURLConnection

abstract class BaseApiClient () {

    companion object {
        private val JSON_MEDIA_TYPE =
            "application/json; charset=utf-8".toMediaType()
        private val TAG = SessionApi::class.java.simpleName

        fun getJsonMediaType(): MediaType = JSON_MEDIA_TYPE
    }

    /**
     * This reads the whole body as a string, which consumes it. It expects a top-level JSON
     * object. If the "error" value is a string, that value is returned; any other type gives
     * "Unknown". A missing key or unparsable JSON gives "". For example,
     * {"code":5,"error":"expired"} returns "expired".
     */
    private fun parseErrorMessage(body: ResponseBody): String {
        val bodyString = body.string()
        try {
            JsonReader(StringReader(bodyString)).use { reader ->
                reader.beginObject()
                while (reader.hasNext()) {
                    if (reader.nextName() == "error") {
                        return if (reader.peek() === JsonToken.STRING) {
                            reader.nextString()
                        } else
                            "Unknown"
                    } else
                        reader.skipValue()
                }
                reader.endObject()

                return ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot parse the error: $bodyString", e)
            return ""
        }

    }

    private fun throwError(response: Response, message: String): Nothing {
        val body = response.body
        if (body != null) {
            // This gives a message such as "Error calling X; expired", or "Error calling X; " when
            // the error text is empty.
            throw ApiException(message + "; " + parseErrorMessage(body))
        } else {
            throw ApiException(message)
        }
    }

    /**
     * Provide a callback builder that works with JSON streaming.
     * It should call appropriate functions on the writer using the start/end append/value pattern.
     */
    fun jsonRequestBody(body: JsonWriter.() -> Unit): RequestBody {
        // The caller's lambda writes only the members, and this method wraps them in one object.
        // For example, name("operation").value("id") produces {"operation":"id"}. Closing the
        // writer through use finishes the JSON before the buffer is read.
        val stringBody = StringWriter()
        JsonWriter(stringBody).use {
            it.beginObject()
            it.body()
            it.endObject()
        }
        return stringBody.toString().toRequestBody(JSON_MEDIA_TYPE)
    }

    suspend fun requestBuilder(auth: Boolean = true): Request.Builder {

        val requestBuilder = Request.Builder()

        if (!auth)
            return requestBuilder

        // This suspends until the shared auth manager supplies a refreshed token. If it returns
        // null, no Authorization header is added and the request is still built.
        val jwtAccessToken: String? =
            AuthManager.getInstance().awaitRefreshedToken()

        jwtAccessToken?.let {
            requestBuilder.addHeader("Authorization", "Bearer $jwtAccessToken")
        }
        return requestBuilder
    }

    fun <T> handleResult(
        response: Response, errorMessage: String, toModel: (Response) -> T
    ): ApiResult<T> {
        // toModel runs only for 2xx responses, so it owns reading the body in that case.
        if (response.isSuccessful) {
            return ApiResult.Success(toModel(response))
        } else when (response.code) {
            // A 401 is reported as ApiResult.Empty instead of an exception. The response is closed
            // here because nothing else will read it.
            HttpsURLConnection.HTTP_UNAUTHORIZED -> {
                response.close()
                return ApiResult.Empty
            }

            else -> {
                throwError(response, errorMessage)
            }
        }
    }
}
