package org.openapitools.client.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.math.BigInteger

/**
 * Moshi adapter to use BigIntegers with proper precision.
 */
class BigIntegerAdapter {
    /**
     * Non-numeric text, such as "12a", throws NumberFormatException.
     */
    @FromJson fun fromJson(value: String) = BigInteger(value)
    @ToJson fun toJson(value: BigInteger) = value.toString()
}
