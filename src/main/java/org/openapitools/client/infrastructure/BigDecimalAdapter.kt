package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.math.BigDecimal

/**
 * Moshi adapter to use BigDecimals with proper precision.
 */
class BigDecimalAdapter {
    @FromJson fun fromJson(value: String) = BigDecimal(value)
    /**
     * toPlainString avoids exponent notation, so 1E+3 is written as 1000.
     */
    @ToJson fun toJson(value: BigDecimal) = value.toPlainString()
}
