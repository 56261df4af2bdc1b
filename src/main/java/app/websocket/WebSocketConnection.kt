/*
 * Carries byte messages over plain HTTP requests. connect sends one GET, and on a 200 status it
 * starts a polling coroutine that GETs in a loop and emits each non-empty 200 body to a shared
 * flow. send POSTs bytes to the same URL, and close sends a DELETE and then cancels the scope. The
 * volatile connected flag is shared by callers and the loop: a non-200 status or a failed request
 * clears it, and the loop's next pass then calls close. connect must run first, because url is
 * lateinit and buildUrl appends its parameter with "&".
 */
package app.websocket

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import network.applyHeaders

import app.transport.Transport

class WebSocketConnection(
    private val headers: Map<String, String>,
    private val client: HttpClient
) : Transport {
  /**
   * Written by callers and by the poll loop on an IO thread, so volatile makes each change visible
   * across threads.
   */
  @Volatile
  private var connected = false

  /**
   * Set by the first close and never reset, so later calls, including the one from the poll loop,
   * return without a second DELETE.
   */
  @Volatile
  private var closing = false

  private lateinit var url: String
  private val job = SupervisorJob()
  private val scope = CoroutineScope(job + Dispatchers.IO)
  /**
   * With no replay or buffer, emit suspends the loop until every current collector takes the
   * message, and a message emitted with no collector is dropped.
   */
  private val incoming = MutableSharedFlow<ByteArray>()

  private fun cancelScope() {
    this.scope.cancel()
  }

  // The timestamp keeps each poll request from being served from a cache.
  private fun buildUrl(): String {
    return this.url + "&_=" + Clock.System.now().toEpochMilliseconds()
  }

  private fun startReceiving() {
    this.scope.launch {
      while (isActive) {
        // Reached on the pass after a status or an error cleared connected, or after an outside
        // close.
        if (!connected) {
          // A failed DELETE must not escape this coroutine; close() cancels the scope either way.
          try {
            close()
          } catch (e: Exception) {
          }
          return@launch
        }
        val response = try {
          client.get(buildUrl()) {
            applyHeaders(this@WebSocketConnection.headers)
            // Each long poll may wait up to 100000 ms for the server to answer.
            timeout { requestTimeoutMillis = 100000L }
          }
        } catch (e: CancellationException) {
          // Rethrown so that cancelling the scope stops the loop instead of being handled like a
          // network error.
          throw e
        } catch (e: Exception) {
          // A timeout or a network error ends the connection as a failed status does.
          connected = false
          continue
        }
        val status = response.status
        if (status == HttpStatusCode.NoContent) {
          connected = false
        } else if (status == HttpStatusCode.OK) {
          // An empty response carries no message.
          if (response.contentLength() != 0L) {
            incoming.emit(response.body<ByteArray>())
          }
        } else {
          connected = false
        }
      }
    }
  }

  override suspend fun connect(url: String) {
    this.url = url
    // This first GET sets no timeout block, so the client's own timeout settings apply.
    val response = this.client.get(buildUrl()) {
      applyHeaders(this@WebSocketConnection.headers)
    }
    if (response.status != HttpStatusCode.OK) {
      throw RuntimeException("Failed to connect.")
    } else {
      this.connected = true
      this.startReceiving()
    }
  }

  override fun incomingFlow(): Flow<ByteArray> {
    return this.incoming.asSharedFlow()
  }

  override suspend fun send(bytes: ByteArray) {
    if (this.connected) {
      // Posts to the bare url, without the timestamp parameter.
      this.client.post(this.url) {
        applyHeaders(this@WebSocketConnection.headers)
        setBody(bytes)
      }
    } else {
      throw IllegalStateException("Cannot send unless the transport is active")
    }
  }

  override suspend fun close() {
    if (this.closing) {
      return
    } else {
      this.closing = true
      this.connected = false

      try {
        this.client.delete(this.url) {
          applyHeaders(this@WebSocketConnection.headers)
        }
      } finally {
        this.cancelScope()
      }
    }
  }

  public companion object
}
