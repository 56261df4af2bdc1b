package network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

/**
 * Adds each of [headers] to this request.
 */
fun HttpRequestBuilder.applyHeaders(headers: Map<String, String>) {
    headers.forEach { (name, value) -> header(name, value) }
}
