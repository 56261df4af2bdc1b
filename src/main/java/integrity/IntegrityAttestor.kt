/*
 * Gets a Play Integrity token bound to a challenge issued by the server, then packages it with
 * device details into a Base64-encoded JSON assertion. buildAssertToken fetches the challenge over
 * an HTTP client that does not cache, hashes it with SHA-256 and passes the Base64 hash to
 * requestVerdict. requestVerdict calls prepareProvider to set up the shared token provider
 * whenever none is held. The provider sits in one object-level field, so a verdict request needs
 * it prepared first, and some retries clear it so that it is prepared again.
 */
package integrity

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.gson.Gson
import client.api.ApiService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import no.evvitix.apps.trumf.R
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.playintegrity.AssertDTO
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.delay
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object IntegrityAttestor {
    private val TAG = IntegrityAttestor::class.java.simpleName

    /**
     * Null until prepareProvider succeeds, and set back to null by requestVerdict on error -19.
     */
    private var integrityTokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null

    suspend fun prepareProvider(context: Context) {

        Log.d(TAG, "Checking app integrity")
        val integrityManager = IntegrityManagerFactory.createStandard(context)
        // The resource is parsed with toLong, so a value that is not a number throws
        // NumberFormatException before any Play call is made.
        val cloudProjectNumber: Long = TrumfApplication.appContext.getString(R.string.cloud_project_number).toLong()

        // suspendCoroutine turns the Task callbacks into a suspend call. The field is assigned
        // only on success. On failure the exception is rethrown to the caller, and the field keeps
        // its previous value.
        integrityTokenProvider = suspendCoroutine { cont ->
            integrityManager.prepareIntegrityToken(
                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(cloudProjectNumber)
                    .build()
            )
                .addOnSuccessListener { provider ->
                    Log.d(TAG, "Successfully prepared integrity token provider")
                    cont.resume(provider)
                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Failed to prepare integrity token provider", exception)
                    cont.resumeWithException(exception)
                }
        }
    }

    /**
     * attempt starts at 0. With the check attempt < 2, at most three requests are made (attempts
     * 0, 1 and 2) before the exception reaches the caller.
     */
    private suspend fun requestVerdict(requestToken: String, appContext: Context, attempt: Int = 0): String {
        Log.d(TAG, "Requesting integrity verdict (attempt ${attempt + 1})")
        return try {
            if(integrityTokenProvider == null)
                prepareProvider(appContext)

            // If the provider is null at this point, the elvis branch resumes with
            // IllegalStateException. That exception is not a StandardIntegrityException, so the
            // handler below does not catch it and it is never retried.
            suspendCoroutine { cont ->

                integrityTokenProvider?.request(
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(requestToken).build()
                )?.addOnSuccessListener { response ->
                    Log.d(TAG, "Successfully received integrity verdict")
                    cont.resume(response.token())
                }?.addOnFailureListener { exception ->
                    Log.e(TAG, "Failed to get integrity verdict", exception)
                    cont.resumeWithException(exception)
                } ?: cont.resumeWithException(IllegalStateException("Integrity token provider was cleared"))
            }
        } catch (e: StandardIntegrityException) {
            // Only these error codes lead to a retry. Any other code is rethrown at once, even on
            // the first attempt.
            val shouldRetry = e.errorCode in listOf(-102, -100, -18, -12, -8, -3, -19)

            if (shouldRetry && attempt < 2) {
                // The provider is no longer usable and has to be prepared again
                if(e.errorCode == -19)
                    integrityTokenProvider = null
                Log.d(TAG, "Retrying integrity verdict request due to: ${e.message}")
                // Exponential backoff: 5s, 10s, ...
                delay((1 shl attempt) * 5000L)
                // The result of the recursive call becomes the value of the try expression, so a
                // later success is returned to the original caller.
                requestVerdict(requestToken = requestToken, appContext = appContext, attempt + 1)
            } else {
                throw e
            }
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun buildAssertToken(context: Context): String {
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // A new UUID is made on every call, so each assertion is requested with a different user
        // agent.
        val installeOutlet = UUID.randomUUID().toString()
        val userAgent =
            "Android+${appName}+${appVersion}+$installeOutlet"

        // The cache is disabled and every request gets a Cache-Control: no-cache header, so no
        // stored response is reused.
        val unauthClient = OkHttpClient.Builder()
            .cache(null)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalRequest = chain.request()
                    val requestWithUserAgent = originalRequest.newBuilder()
                        .header("Cache-Control", "no-cache")
                        .build()

                    return chain.proceed(requestWithUserAgent)
                }
            })
            .build()
        val integrityService =
            ApiService(TrumfApplication.appContext.getString(R.string.base_url), unauthClient)

        val challenge = integrityService.getIntegrityChallenge("no-cache", userAgent)

        Log.d(TAG, "Challenge: ${challenge.challenge}")
        // The challenge must be valid Base64, because Base64.decode throws
        // IllegalArgumentException on malformed input.
        val challengeBytes = Base64.decode(challenge.challenge)

        val messageDigest = MessageDigest.getInstance("SHA-256")
        // The 32-byte SHA-256 digest encodes to a 44-character Base64 string, which becomes the
        // request hash that binds the token to this challenge.
        val challenegHash = messageDigest.digest(challengeBytes)
        val requestHash = Base64.encode(challenegHash)

        Log.d(TAG, "Request hash: ${requestHash}")
        val token =
            requestVerdict(requestToken = requestHash, appContext = context)

        Log.d(TAG, "Token: ${token}")
        // appVersion is read again here through the application context rather than reusing the
        // value taken from context.
        val assertDTO =
            AssertDTO(
                challenge = challenge.challenge,
                integrityToken = token,
                packageName = TrumfApplication.appContext.packageName,
                osVersion = Build.VERSION.RELEASE,
                deviceModel = Build.MODEL,
                osBuild = Build.ID,
                appVersion = TrumfApplication.appContext.packageManager.getPackageInfo(
                    TrumfApplication.appContext.packageName,
                    0
                ).versionName
            )
        val jsonAssertDTO = Gson().toJson(assertDTO)
        Log.d(TAG, "Assert DTO: ${jsonAssertDTO}")
        // The result is the Base64 of the UTF-8 bytes of the JSON, and this is what the method
        // returns.
        val jsonAssertDTOBase64 = Base64.encode(jsonAssertDTO.encodeToByteArray())

        return jsonAssertDTOBase64

    }
}
