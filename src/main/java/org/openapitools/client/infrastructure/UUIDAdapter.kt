/*
 * Maps JSON strings to UUIDs and back; UUID.fromString throws IllegalArgumentException for
 * malformed text.
 */
package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

/**
 * Moshi's adapter to parse UUIDs.
 */
class UUIDAdapter {
    @FromJson fun fromJson(s: String): UUID = UUID.fromString(s)
    @ToJson fun toJson(uuid: UUID): String = uuid.toString()
}
