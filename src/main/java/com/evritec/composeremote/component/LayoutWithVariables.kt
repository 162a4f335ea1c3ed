/*
 * Decodes the server's layout JSON into plain Kotlin maps and lists that the renderer walks.
 * LayoutWithVariables carries three such maps: the tree and two variable sets, which are empty
 * when the JSON leaves them out. JsonMapSerializer converts each one between JsonElement trees and
 * maps, in both directions.
 */
package com.evritec.composeremote.component

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A component tree with its variables, as the server sends it (JSON). */
@Serializable
class LayoutWithVariables(
    @Serializable(with = JsonMapSerializer::class) val layoutMap: Map<String, Any?>,
    @Serializable(with = JsonMapSerializer::class) val defaultVariables: Map<String, Any?> = emptyMap(),
    @Serializable(with = JsonMapSerializer::class) val externalVariables: Map<String, Any?> = emptyMap(),
)

/** JSON objects as plain maps: numbers become Int, Long or Double, arrays lists. */
object JsonMapSerializer : KSerializer<Map<String, Any?>> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    /**
     * Works only with the Json format, since other decoders fail the cast; a JSON value that is
     * not an object decodes to an empty map.
     */
    override fun deserialize(decoder: Decoder): Map<String, Any?> =
        (decoder as JsonDecoder).decodeJsonElement().toValue() as? Map<String, Any?> ?: emptyMap()

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) =
        (encoder as JsonEncoder).encodeJsonElement(value.toJson())

    /**
     * Whole numbers that fit an Int become Int and larger ones Long, so 42 gives Int 42 and
     * 3000000000 gives a Long; 1.5 fails longOrNull and becomes a Double. A quoted "true" stays a
     * String.
     */
    private fun JsonElement.toValue(): Any? = when (this) {
        is JsonNull -> null
        is JsonObject -> mapValues { it.value.toValue() }
        is JsonArray -> map { it.toValue() }
        is JsonPrimitive -> if (isString) content
            else booleanOrNull ?: longOrNull?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it } ?: doubleOrNull
    }

    /**
     * Map keys become text, and values of any other type are written as their toString() text.
     */
    private fun Any?.toJson(): JsonElement = when (this) {
        null -> JsonNull
        is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJson() })
        is List<*> -> JsonArray(map { it.toJson() })
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
}
