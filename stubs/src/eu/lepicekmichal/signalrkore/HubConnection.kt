// Stand-in for SignalRKore (eu.lepicekmichal.signalrkore), a Kotlin SignalR client no registry
// serves: only the members this app calls. The work is handed to Microsoft's SignalR Java client
// (com.microsoft.signalr), which negotiates, connects over WebSocket and speaks the JSON protocol.
package eu.lepicekmichal.signalrkore

import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass
import com.microsoft.signalr.HubConnection as MicrosoftHubConnection
import com.microsoft.signalr.HubConnectionBuilder as MicrosoftHubConnectionBuilder

class HubConnection internal constructor(
    url: String,
    accessTokenProvider: (suspend () -> String)?,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _connectionState = MutableStateFlow(HubConnectionState.DISCONNECTED)
    val connectionState: StateFlow<HubConnectionState> = _connectionState.asStateFlow()

    private val connection: MicrosoftHubConnection = MicrosoftHubConnectionBuilder.create(url).apply {
        if (accessTokenProvider != null) {
            withAccessTokenProvider(Single.defer { Single.just(runBlocking { accessTokenProvider() }) })
        }
    }.build().apply {
        onClosed { _connectionState.value = HubConnectionState.DISCONNECTED }
    }

    suspend fun start() {
        if (connectionState.value != HubConnectionState.DISCONNECTED) return
        _connectionState.value = HubConnectionState.CONNECTING
        try {
            withContext(Dispatchers.IO) { connection.start().blockingAwait() }
        } catch (e: Exception) {
            _connectionState.value = HubConnectionState.DISCONNECTED
            throw e
        }
        _connectionState.value = HubConnectionState.CONNECTED
    }

    /** Calls [callback] with the first argument of each [target] message the hub sends. */
    fun <T1 : Any, RESULT : Any> on(
        target: String,
        paramType1: KClass<T1>,
        resultType: KClass<RESULT>,
        callback: suspend (T1) -> RESULT,
    ) {
        connection.on(target, { arg: T1 -> scope.launch { callback(arg) } }, paramType1.java)
    }

    suspend fun stop() {
        withContext(Dispatchers.IO) { connection.stop().blockingAwait() }
        _connectionState.value = HubConnectionState.DISCONNECTED
    }
}
