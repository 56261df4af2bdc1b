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
        scope.launch {
            val response = try {
                when (val result = api.generateQrCode()) {
                    is ApiResult.Success -> result.data
                    // A 401 leaves nothing to show.
                    ApiResult.Empty -> throw ApiException("Not authorized to generate a QR code")
                }
            } catch (e: Exception) {
                onError(e)
                return@launch
            }
            Logger.setCachedQrCode(response)
            onSuccess(response)
        }
    }

    /**
     * Ends the session on the server at once (force log-out); the server's response goes to
     * onSuccess, a failure to onError.
     */
    fun logOut(onError: (Exception) -> Unit, onSuccess: (Response) -> Unit) {
        scope.launch {
            val response = try {
                when (val result = api.forceLogOut()) {
                    is ApiResult.Success -> result.data
                    ApiResult.Empty -> throw ApiException("401")
                }
            } catch (e: Exception) {
                onError(e)
                return@launch
            }
            onSuccess(response)
        }
    }
}
