/*
 * Adapts a transport abstraction to one Ktor WebSocket session. connect rewrites an http(s) URL to
 * ws(s), opens the session with the given headers and an unbounded request timeout, and stores it.
 * incomingFlow, send and close all act on that stored session, so connect must run first. Before
 * that, incomingFlow and send throw, and close does nothing.
 */
package app.websocket

import app.transport.Message
import app.transport.Transport
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.websocket.close
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import io.ktor.websocket.send
import java.io.EOFException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import network.applyHeaders

/**
 * Ktor-backed implementation of the [Transport] interface.
 *
 * This simplistic implementation only supports a single connection at a time.
 * The connection is established in [connect], and closed in [close].
 */
class WebSocketClient(
    private val headers: Map<String, String>,
    private val client: HttpClient
) : Transport {

    /**
     * Holds the only live session; each connect overwrites it, and close leaves the reference in
     * place.
     */
    private var session: WebSocketSession? = null

    override suspend fun connect(url: String) {
        val wsUrl = toWebSocketUrl(url)
        session = client.webSocketSession(wsUrl) { configure() }
        // Throws CancellationException if the new session's scope is already inactive.
        session?.let { it.ensureActive() }
    }

    /**
     * consumeAsFlow means the incoming channel can be collected only once per session.
     */
    override fun incomingFlow(): Flow<ByteArray> =
        session?.incoming?.consumeAsFlow()?.map { frame -> frame.readBytes() }
            ?.catch { error ->
                if (error is EOFException) {
                    // Connection ended: emit a serialized close message followed by the record separator.
                    emit((Json.encodeToString(Message.Close()) + "\u001e").encodeToByteArray())
                } else {
                    // Errors other than EOFException reach the collector unchanged.
                    throw error
                }
            }
            ?: error("WebSocket connection has not been started")

    override suspend fun send(bytes: ByteArray) {
        (session ?: error("WebSocket connection has not been started")).send(bytes)
    }

    override suspend fun close() {
        session?.close()
    }

    private fun toWebSocketUrl(url: String): String = when {
        url.startsWith("https") -> "wss${url.substring(5)}"
        url.startsWith("http") -> "ws${url.substring(4)}"
        else -> url
    }

    private fun HttpRequestBuilder.configure() {
        applyHeaders(this@WebSocketClient.headers)
        timeout {
            noTimeout()
        }
    }

    private fun HttpTimeoutConfig.noTimeout() {
        // Long.MAX_VALUE keeps a long-lived socket from being cut off by the client's request
        // deadline.
        this.requestTimeoutMillis = Long.MAX_VALUE
    }
}
