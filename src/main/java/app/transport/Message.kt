/*
 * Serializes Close by building and reading the JSON object directly. The serializer therefore
 * casts to JsonEncoder and JsonDecoder and fails with a ClassCastException under any other format.
 */
package app.transport

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Hub protocol messages, as JSON objects told apart by their "type".
 */
sealed class Message(val type: Int) {
    /**
     * The connection is ending: {"type":7}, with "error" and "allowReconnect" when set.
     */
    class Close(val error: String? = null, val allowReconnect: Boolean? = null) : Message(7) {
        companion object {
            /**
             * Returning CloseSerializer here lets callers use Close.serializer() as they would a
             * generated serializer.
             */
            fun serializer(): KSerializer<Close> = CloseSerializer
        }
    }
}

private object CloseSerializer : KSerializer<Message.Close> {
    override val descriptor = buildClassSerialDescriptor("app.transport.Message.Close")

    override fun serialize(encoder: Encoder, value: Message.Close) {
        (encoder as JsonEncoder).encodeJsonElement(buildJsonObject {
            put("type", value.type)
            value.error?.let { put("error", it) }
            value.allowReconnect?.let { put("allowReconnect", it) }
        })
    }

    override fun deserialize(decoder: Decoder): Message.Close {
        val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        // The type field is not checked on reading. A missing key or JSON null gives null for
        // either field, and allowReconnect is null unless its content reads as a boolean. An
        // object or array in either field makes jsonPrimitive throw.
        return Message.Close(json["error"]?.jsonPrimitive?.contentOrNull, json["allowReconnect"]?.jsonPrimitive?.booleanOrNull)
    }
}
