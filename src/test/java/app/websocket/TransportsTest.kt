/*
 * Runs both transports against a MockWebServer with an OkHttp-backed Ktor client. WebSocketClient
 * is checked over an upgrade whose peer echoes frames in upper case. WebSocketConnection is
 * checked as long polling, where GETs poll, POSTs carry sent data and a DELETE ends the
 * connection. Each test also checks that send throws IllegalStateException when the transport
 * isn't connected.
 */
package app.websocket

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportsTest {
  private val server = MockWebServer()
  private val client = HttpClient(OkHttp) {
    install(WebSockets)
    install(HttpTimeout)
  }

  @After
  fun stop() {
    client.close()
    server.shutdown()
  }

  @Test
  fun webSocketExchangesMessagesAndReportsTheDroppedConnectionAsClose() = runBlocking<Unit> {
    server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // "bye" makes the peer drop the connection without a close frame.
        if (bytes.utf8() == "bye") throw java.io.IOException("peer gone")
        // Echoes each binary frame in upper case, so "ping" returns as "PING".
        webSocket.send(bytes.toAsciiUppercase())
      }
    }))
    val transport = WebSocketClient(emptyMap(), client)
    assertThrows(IllegalStateException::class.java) { runBlocking { transport.send(byteArrayOf(1)) } }

    transport.connect(server.url("/hub?id=1").toString())
    transport.send("ping".encodeToByteArray())
    val received = withTimeout(10_000) {
      // Takes the echo and one more message. Answering the echo with "bye" drops the connection,
      // which the transport reports as a second message holding the close payload asserted below.
      // The timeout stops a missing message from hanging the test.
      transport.incomingFlow().take(2).onEach { if (it.decodeToString() == "PING") transport.send("bye".encodeToByteArray()) }.toList()
    }
    transport.close()

    assertEquals("PING", received[0].decodeToString())
    assertEquals("{\"type\":7}\u001e", received[1].decodeToString())
  }

  @Test
  fun longPollingExchangesMessagesUntilTheServerEndsIt() = runBlocking<Unit> {
    val posted = CopyOnWriteArrayList<String>()
    var polls = 0
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when (request.method) {
        "POST" -> MockResponse().also { posted += request.body.readUtf8() }
        "DELETE" -> MockResponse().setResponseCode(202)
        else -> when (polls++) {
          0 -> MockResponse()
          1 -> MockResponse().setBody("hello").setBodyDelay(200, TimeUnit.MILLISECONDS)
          else -> MockResponse().setResponseCode(204)
        }
      }
    }
    val transport = WebSocketConnection(mapOf("X-Test" to "token"), client)
    // Started undispatched, so collection has begun before connect runs.
    val first = async(start = CoroutineStart.UNDISPATCHED) { transport.incomingFlow().first() }

    transport.connect(server.url("/hub?id=1").toString())
    transport.send("ping".encodeToByteArray())
    assertEquals("hello", withTimeout(10_000) { first.await() }.decodeToString())

    // Five requests in all: three polls, the POST of "ping" and the DELETE. They are compared
    // sorted, so only the mix of methods counts, not the order.
    val requests = List(5) { server.takeRequest(10, TimeUnit.SECONDS)!! }
    delay(300) // lets the transport read the answer to its DELETE before the server stops
    assertEquals(listOf("GET", "POST", "GET", "GET", "DELETE").sorted(), requests.map { it.method!! }.sorted())
    assertTrue(requests.all { it.getHeader("X-Test") == "token" && it.path!!.startsWith("/hub?id=1") })
    assertEquals(listOf("ping"), posted)
    assertThrows(IllegalStateException::class.java) { runBlocking { transport.send(byteArrayOf(1)) } }
  }

  @Test
  fun longPollingEndsWhenAPollFails() = runBlocking<Unit> {
    var polls = 0
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when {
        request.method == "DELETE" -> MockResponse().setResponseCode(202)
        // The first poll succeeds empty; every later poll loses its connection, which must end the
        // transport.
        polls++ == 0 -> MockResponse()
        else -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
      }
    }
    val transport = WebSocketConnection(emptyMap(), client)
    transport.connect(server.url("/hub?id=1").toString())

    // Yields recorded methods until takeRequest returns null after 10 s; the first non-GET must be
    // the DELETE.
    val methods = generateSequence { server.takeRequest(10, TimeUnit.SECONDS)?.method }
    assertEquals("DELETE", methods.firstOrNull { it != "GET" })
    assertThrows(IllegalStateException::class.java) { runBlocking { transport.send(byteArrayOf(1)) } }
  }
}
