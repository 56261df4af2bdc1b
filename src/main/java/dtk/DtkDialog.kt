package dtk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * The HTTP client (the one the API calls share) and the coroutine scope the QR code calls use.
 * The scope lives as long as the app, so work started on it outlives the screen that started it;
 * its callbacks run on the main thread.
 */
object DtkDialog {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun getApiClient(): OkHttpClient = DtkDialogConfig.instance.apiConfig()

    fun getScope(): CoroutineScope = scope
}
