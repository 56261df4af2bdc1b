/*
 * Sends requests to the backend with OkHttp and turns the JSON answers into the OpenAPI model
 * classes through Moshi. Each public call builds a Request, adds any optional headers and passes
 * it to execute. execute runs the request synchronously, reads the whole body, and then either
 * decodes it or throws. One Moshi instance is built per service and shared by all of its calls.
 */
package client.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.openapitools.client.infrastructure.BigDecimalAdapter
import org.openapitools.client.infrastructure.BigIntegerAdapter
import org.openapitools.client.infrastructure.ByteArrayAdapter
import org.openapitools.client.infrastructure.ClientException
import org.openapitools.client.infrastructure.LocalDateAdapter
import org.openapitools.client.infrastructure.LocalDateTimeAdapter
import org.openapitools.client.infrastructure.OffsetDateTimeAdapter
import org.openapitools.client.infrastructure.ServerException
import org.openapitools.client.infrastructure.URIAdapter
import org.openapitools.client.infrastructure.UUIDAdapter
import org.openapitools.client.models.IntegrityChallengeGet200Response
import org.openapitools.client.models.NegotiationResponse
import tokens.TokenStore

/**
 * The app's backend API at baseUrl, with the OpenAPI models as its types. Calls block the calling
 * thread; a 4xx answer throws ClientException and any other failure ServerException.
 */
class ApiService(private val baseUrl: String, private val client: OkHttpClient = OkHttpClient()) {

    /**
     * The adapters for scalar types are added before KotlinJsonAdapterFactory, so Moshi tries them
     * first, and the reflective factory handles only the model classes themselves.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(BigDecimalAdapter())
        .add(BigIntegerAdapter())
        .add(ByteArrayAdapter())
        .add(LocalDateAdapter())
        .add(LocalDateTimeAdapter())
        .add(OffsetDateTimeAdapter())
        .add(URIAdapter())
        .add(UUIDAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    /** A fresh challenge for an integrity assertion. */
    fun getIntegrityChallenge(cacheControl: String?, userAgent: String?): IntegrityChallengeGet200Response {
        val request = Request.Builder().url("$baseUrl/integrity/challenge").get()
        // A header is set only when its argument is non-null. With a null userAgent, OkHttp's own
        // default User-Agent is sent.
        cacheControl?.let { request.header("Cache-Control", it) }
        userAgent?.let { request.header("User-Agent", it) }
        return execute(request.build(), IntegrityChallengeGet200Response::class.java)
    }

    /** Where the message hub is and an access token for it; sent with the token TokenStore holds. */
    fun negotiate(): NegotiationResponse {
        // OkHttp's post needs a body, so an empty one is sent. When no token is stored, the
        // request goes out with no Authorization header.
        val request = Request.Builder().url("$baseUrl/negotiate").post("".toRequestBody())
        TokenStore.getAccessToken()?.let { request.header("Authorization", "Bearer $it") }
        return execute(request.build(), NegotiationResponse::class.java)
    }

    /**
     * The body is read as a string before the status is checked, so error messages can include it.
     * use closes the response on every path, including when an exception is thrown.
     */
    private fun <T> execute(request: Request, type: Class<T>): T =
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            when {
                // A 2xx answer with no body, or with a body that decodes to JSON null, reaches the
                // Elvis operator and becomes a ServerException instead of a null result.
                response.isSuccessful -> body?.let { moshi.adapter(type).fromJson(it) }
                    ?: throw ServerException("Empty response from ${request.url}", response.code, response)
                // Only 400 to 499 count as client errors. An unfollowed 3xx or any 5xx falls to
                // the else branch as a ServerException.
                response.code in 400..499 ->
                    throw ClientException("Client error ${response.code}: $body", response.code, response)
                else -> throw ServerException("Server error ${response.code}: $body", response.code, response)
            }
        }
}
