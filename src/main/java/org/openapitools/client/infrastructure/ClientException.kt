/*
 * Unchecked exception holding privately an HTTP status code (default -1) and optional OkHttp
 * Response.
 */
package org.openapitools.client.infrastructure

import okhttp3.Response

open class ClientException(message: String? = null, private val statusCode: Int = -1, private val response: Response? = null) : RuntimeException(message) {
    companion object
}
