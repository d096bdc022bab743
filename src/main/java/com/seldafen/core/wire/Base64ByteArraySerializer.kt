/*
 * Lets a ByteArray field travel as a single Base64 string. serialize writes value.toBase64();
 * deserialize parses with base64ToBytesOrNull and turns a null result into SerializationException,
 * so malformed text fails the decode of the enclosing value.
 */
package com.seldafen.core.wire

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Byte arrays as standard (padded) Base64 strings on the wire. */
object Base64ByteArraySerializer : KSerializer<ByteArray> {
    /**
     * The descriptor declares a STRING primitive, so formats such as JSON expect a plain string in
     * this field.
     */
    override val descriptor = PrimitiveSerialDescriptor("Base64ByteArray", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(value.toBase64())

    override fun deserialize(decoder: Decoder): ByteArray =
        decoder.decodeString().base64ToBytesOrNull() ?: throw SerializationException("bad base64")
}
