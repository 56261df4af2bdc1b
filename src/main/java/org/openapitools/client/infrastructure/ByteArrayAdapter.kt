package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Moshi adapter for the ByteArray type, using the UTF-8 bytes of the JSON string.
 */
class ByteArrayAdapter {

    /**
     * Converts the JSON string into its UTF-8 bytes.
     */
    @FromJson
    fun fromJson(data: String): ByteArray {
        return data.toByteArray()
    }

    @ToJson
    fun toJson(data: ByteArray): String {
        // String(data) decodes as UTF-8 to mirror fromJson; invalid byte sequences become
        // replacement characters.
        return String(data)
    }
}
