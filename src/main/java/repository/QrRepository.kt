package repository

import app.auth.ApiResult
import app.auth.SessionApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.evvitix.apps.trumf.api.ApiException
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse
import okhttp3.Response
import util.Logger

/**
 * Runs the member's QR code and log-out calls on the given scope and hands each outcome to exactly
 * one of its callbacks, on the scope's thread. A fetched code is also kept as the cached code.
 */
class QrRepository(
    private val api: SessionApi,
    private val scope: CoroutineScope,
) {
    fun fetchQrCode(onError: (Exception) -> Unit, onSuccess: (FetchQrCodeResponse) -> Unit) {
        // A 401 leaves nothing to show.
        launchCall({ api.generateQrCode() }, "Not authorized to generate a QR code", onError) { response ->
            Logger.setCachedQrCode(response)
            onSuccess(response)
        }
    }

    /**
     * Ends the session on the server at once (force log-out); the server's response goes to
     * onSuccess, a failure to onError.
     */
    fun logOut(onError: (Exception) -> Unit, onSuccess: (Response) -> Unit) {
        launchCall({ api.forceLogOut() }, "401", onError, onSuccess)
    }

    /** Runs one call on the scope; a 401 becomes an ApiException with the given message. */
    private fun <T> launchCall(
        call: suspend () -> ApiResult<T>,
        unauthorized: String,
        onError: (Exception) -> Unit,
        onSuccess: (T) -> Unit,
    ) {
        scope.launch {
            val data = try {
                when (val result = call()) {
                    is ApiResult.Success -> result.data
                    ApiResult.Empty -> throw ApiException(unauthorized)
                }
            } catch (e: Exception) {
                onError(e)
                return@launch
            }
            onSuccess(data)
        }
    }
}
