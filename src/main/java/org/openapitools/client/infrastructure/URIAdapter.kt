/*
 * Converts JSON strings to java.net.URI and back; URI.create throws IllegalArgumentException on
 * malformed input.
 */
package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.net.URI

/**
 * Moshi's adapter to URIs using URI.create(String)
 */
class URIAdapter {
    @FromJson fun fromJson(s: String): URI = URI.create(s)
    @ToJson fun toJson(uri: URI): String = uri.toString()
}
