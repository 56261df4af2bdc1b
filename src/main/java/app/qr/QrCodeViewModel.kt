/*
 * Holds the state for a QR screen: on creation it loads a token and a QR code bitmap, and it
 * listens on a SignalR hub for scan notices. Construction takes a stored token or loads one on
 * DtkDialog's scope, then shows a cached QR code or fetches one through QrRepository. connectToHub
 * negotiates a hub address and token, starts the connection, turns each "Receive" message into a
 * timed scanned flag via beginScan, and copies the hub's connection state into uiState. Each
 * change replaces the whole DtkState through copy on mutableState.
 */
package app.qr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.AuthManager
import auth.QrCodeGenerator
import app.auth.SessionApi
import client.api.ApiService
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import no.evvitix.apps.trumf.TrumfApplication
import no.evvitix.apps.trumf.objects.FetchQrCodeResponse
import no.evvitix.apps.trumf.objects.NotifyScannedDTO
import no.evvitix.apps.trumf.objects.ResolvedRequestDTO
import state.DtkState
import dtk.DtkDialog
import repository.QrRepository
import repository.TokenLoader
import util.Logger
import tokens.TokenStore
import eu.lepicekmichal.signalrkore.HttpHubConnectionBuilder
import eu.lepicekmichal.signalrkore.HubConnection
import eu.lepicekmichal.signalrkore.HubConnectionState
import tracking.TrackingEvent

class QrCodeViewModel : ViewModel() {

    /**
     * Holds the screen state; uiState exposes it read-only.
     */
    private val mutableState = MutableStateFlow(DtkState())
    val uiState = mutableState.asStateFlow()

    private val qrRepository: QrRepository


    /**
     * Job that clears scanned after the delay; null when none is pending.
     */
    private var timeoutJob: Job? = null
    /**
     * Replaced on each connectToHub call and stopped by disconnectFromHub and onCleared.
     */
    private var hubClient: HubConnection? = null

    init {
        val api = SessionApi(DtkDialog.getApiClient())
        val scope = DtkDialog.getScope()

        qrRepository = QrRepository(api, scope)

        val storedToken = Logger.getStoredToken()

        // A stored token is used at once; otherwise the loader runs on DtkDialog's scope, and a
        // null result stores an empty string, so token is set in both branches.
        if (storedToken != null) {
            mutableState.update { it.copy(token = storedToken) }
        } else {
            DtkDialog.getScope().launch {

                val initialToken = TokenLoader.getInitialToken()
                if (initialToken != null) {
                    mutableState.update {
                        it.copy(token = initialToken)
                    }
                } else {
                    mutableState.update{ it.copy(token = "") }
                }
            }
        }



        // A cached response skips the network request, and showQrCode clears isLoading on both
        // paths.
        val cached = Logger.getCachedQrCode()
        if (cached != null) {
            showQrCode(cached)
        } else {
            fetchQrCode()
        }
    }


    /**
     * Both the cache path and the fetch path end here, so the bitmap and isLoading are always set
     * together.
     */
    private fun showQrCode(response: FetchQrCodeResponse) {
        val bitmap = QrCodeGenerator.generate(response)
        mutableState.update { it.copy(
            qrBitmap = bitmap,
            isLoading = false
        ) }
    }

    /**
     * Example: scans at 0 s and 5 s cancel the first timer, so scanned stays true until 13 s. The
     * tracking event is sent only when the application has a tracker.
     */
    private fun beginScan() {
        mutableState.update { it.copy(scanned = true) }

        // A new scan restarts the 8 seconds of the one before.
        timeoutJob?.cancel()
        timeoutJob = viewModelScope.launch {
            delay(8000)
            mutableState.update { it.copy(scanned = false) }
        }
        val tracker = TrumfApplication.instance.getTracker()
        if (tracker != null) {
            TrackingEvent.builder()
                .event("dtk", "scan")
                .send(tracker)
        }
    }

    /**
     * On error only isLoading is cleared, so any earlier qrBitmap stays on screen.
     */
    private fun fetchQrCode() {
        qrRepository.fetchQrCode(
            onError = {
                Logger.logError("Failed to get QR code info ${it}")
                mutableState.update { it.copy(isLoading = false) }
            },
            onSuccess = {
                showQrCode(it)

            }
        )
    }

    /**
     * Cancelling the timer keeps it from touching scanned after this call.
     */
    fun stopScan() {
        timeoutJob?.cancel()
        timeoutJob = null
        mutableState.update { it.copy(scanned = false) }
    }

    fun connectToHub() {

        viewModelScope.launch {

            // Without an access token the coroutine ends with no change to connectionState.
            var token = AuthManager.getInstance().getAccessToken() ?: return@launch
            TokenStore.setAccessToken(token)

            var url = "${Logger.getBaseUrl()}/medlem/messagehub/v1"
            try {

                var response = withContext(Dispatchers.IO) {
                    ApiService(url).negotiate()
                }

                // A missing url or token also ends quietly, while an empty url throws and is
                // caught below as Error.
                val hubUrl = response.url ?: return@launch
                val accessToken = response.accessToken ?: return@launch

                if (hubUrl.isEmpty()) {
                    throw IllegalArgumentException("A valid url is required.")
                }

                var builder = HttpHubConnectionBuilder(hubUrl)

                builder.accessTokenProvider = { accessToken }

                // A connection of an earlier call is stopped before it is replaced.
                hubClient?.stop()
                hubClient = builder.build()




                hubClient?.start()

                hubClient?.on("Receive", String::class, Unit::class) { msg ->


                    val gson = Gson()

                    try {
                        // The message is JSON whose request field holds more JSON, so it is parsed
                        // twice. Any parse failure is printed and no scan begins.
                        val resolvedRequest = gson.fromJson(msg, ResolvedRequestDTO::class.java)

                        val scannedDto = gson.fromJson(resolvedRequest.request, NotifyScannedDTO::class.java)

                        beginScan()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }



                // collect suspends this coroutine while the flow emits, so the catch below also
                // covers failures during collection.
                var updates = hubClient?.connectionState ?: return@launch

                updates.collect { state ->

                    when (state) {
                        // Only CONNECTED maps to Connected, and CONNECTING and RECONNECTING are
                        // shown as Disconnected.
                        HubConnectionState.CONNECTED -> {
                            println("Yay, we online")
                            mutableState.update { it.copy(connectionState = ConnectionState.Connected) }
                        }
                        HubConnectionState.DISCONNECTED -> {
                            println("Shut off!")
                            mutableState.update { it.copy(connectionState = ConnectionState.Disconnected) }
                        }
                        HubConnectionState.CONNECTING -> {
                            println("Almost there")
                            mutableState.update { it.copy(connectionState = ConnectionState.Disconnected) }
                        }
                        HubConnectionState.RECONNECTING -> {
                            println("Down again")
                            mutableState.update { it.copy(connectionState = ConnectionState.Disconnected) }
                        }
                    }

                }

            } catch (e: Exception) {
                // A failure in negotiation, building, starting or collecting sets connectionState
                // to Error.
                println("ExCEPTION: $e")
                mutableState.update { it.copy(connectionState = ConnectionState.Error) }
            }
        }
    }

    /**
     * Stopping runs in a coroutine, and hubClient keeps its reference to the stopped connection.
     */
    fun disconnectFromHub() {
        viewModelScope.launch {
            hubClient?.stop()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled by now, so the connection is stopped on DtkDialog's scope.
        hubClient?.let { hub -> DtkDialog.getScope().launch { hub.stop() } }
    }
}
