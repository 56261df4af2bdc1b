package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Moshi adapter to use LocalDates when ISO standards are needed.
 */
class LocalDateAdapter {
    /**
     * Only year-month-day is accepted; any time or offset part throws DateTimeParseException.
     */
    @FromJson fun fromJson(value: String) = LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
    @ToJson fun toJson(value: LocalDate) = DateTimeFormatter.ISO_LOCAL_DATE.format(value)
}
