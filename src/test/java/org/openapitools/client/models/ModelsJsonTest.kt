/*
 * Checks Moshi JSON for the generated client models, using adapters for OffsetDateTime, URI and
 * BigDecimal plus reflective Kotlin adapters. Each model must serialize to the exact expected text
 * with null fields omitted and read back equal, while a missing required field or an unknown enum
 * value must throw JsonDataException.
 */
package org.openapitools.client.models

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import java.net.URI
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.openapitools.client.infrastructure.BigDecimalAdapter
import org.openapitools.client.infrastructure.OffsetDateTimeAdapter
import org.openapitools.client.infrastructure.URIAdapter

class ModelsJsonTest {
  /**
   * Moshi tries adapters in the order they were added, so the type adapters come before
   * KotlinJsonAdapterFactory and are used for those types.
   */
  private val moshi = Moshi.Builder().add(OffsetDateTimeAdapter()).add(URIAdapter()).add(BigDecimalAdapter())
    .add(KotlinJsonAdapterFactory()).build()

  /**
   * The type is reified so that T::class.java picks the adapter; the text must match exactly, and
   * parsing it must give back an equal value.
   */
  private inline fun <reified T> roundTrip(value: T, json: String) {
    val adapter = moshi.adapter(T::class.java)
    assertEquals(json, adapter.toJson(value))
    assertEquals(value, adapter.fromJson(json))
  }

  @Test
  fun modelsGoToJsonAndBack() {
    roundTrip(Problem(URI("about:blank"), null, "Gone", 410, null, null), """{"type":"about:blank","title":"Gone","status":410}""")
    // A time parsed without seconds is written out with them: 10:00+02:00 becomes 10:00:00+02:00.
    roundTrip(GenerateResponseModel("Q1", OffsetDateTime.parse("2024-05-01T10:00+02:00")), """{"code":"Q1","expiration":"2024-05-01T10:00:00+02:00"}""")
    roundTrip(NegotiationResponse("u", null, "c", null, BigDecimal("1.5"), null, null), """{"url":"u","connectionId":"c","version":"1.5"}""")
    roundTrip(ServiceHealthChecksInner("db", ServiceHealthChecksInner.HealthStatus.Degraded, null), """{"name":"db","status":"Degraded"}""")
  }

  @Test
  fun missingRequiredFieldsAndUnknownEnumValuesAreRejected() {
    // expiration is missing, so reading fails.
    assertThrows(JsonDataException::class.java) { moshi.adapter(GenerateResponseModel::class.java).fromJson("""{"code":"Q1"}""") }
    // "Broken" is not one of the HealthStatus values.
    assertThrows(JsonDataException::class.java) { moshi.adapter(ServiceHealthChecksInner::class.java).fromJson("""{"status":"Broken"}""") }
  }
}
