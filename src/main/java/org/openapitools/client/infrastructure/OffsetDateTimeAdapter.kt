package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Moshi adapter to parse OffsetDateTime in ISO offset date-time format.
 */
class OffsetDateTimeAdapter {
    /**
     * An offset is required and "Z" means UTC; the original offset is kept, not converted.
     */
    @FromJson fun fromJson(value: String) = OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    @ToJson fun toJson(value: OffsetDateTime) = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value)
}
