/*
 * Encodes blocks with the standard AskBlock list serializer, but decodes the raw JSON array one
 * element at a time, so one bad element cannot fail the whole list.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * Tolerant decoder for the blocks array: elements that decodeBlockOrFallback
 * returns null for are dropped from the list.
 */
internal object AskBlockListSerializer : KSerializer<List<AskBlock>> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("AskBlockList")

    override fun serialize(encoder: Encoder, value: List<AskBlock>) {
        encoder.encodeSerializableValue(ListSerializer(AskBlock.serializer()), value)
    }

    override fun deserialize(decoder: Decoder): List<AskBlock> {
        // Reading raw JSON elements needs a Json decoder, so any other format throws
        // IllegalStateException.
        val jsonDecoder = decoder as? JsonDecoder
            ?: error("AskBlockListSerializer needs the Json format")
        val array = jsonDecoder.decodeJsonElement() as? JsonArray
            ?: error("blocks must be a JSON array")
        // An array of three elements where one decodes to null gives a two-element list, and an
        // empty array gives an empty list.
        return array.mapNotNull {
            decodeBlockOrFallback(jsonDecoder.json, it)
        }
    }
}
