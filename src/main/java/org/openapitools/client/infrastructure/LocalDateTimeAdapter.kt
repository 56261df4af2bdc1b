package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Moshi adapter to parse LocalDateTime in ISO local date-time format.
 */
class LocalDateTimeAdapter {
    /**
     * Input must not carry an offset or zone; seconds and fractions are optional.
     */
    @FromJson fun fromJson(value: String) = LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    @ToJson fun toJson(value: LocalDateTime) = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value)
}
