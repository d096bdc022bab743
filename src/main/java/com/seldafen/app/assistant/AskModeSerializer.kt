/*
 * Writes AskMode as a lowercase string and reads it back through one shared mode-to-token table,
 * so both directions stay in step; any token it cannot read or match decodes as FULL.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object AskModeSerializer : KSerializer<AskMode> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("AskMode", PrimitiveKind.STRING)

  private val WIRE: Map<AskMode, String> = mapOf(
    AskMode.FULL to "full",
    AskMode.CANNED to "canned",
    AskMode.DEGRADED to "degraded",
  )

  override fun serialize(encoder: Encoder, value: AskMode) {
    encoder.encodeString(WIRE[value] ?: "full")
  }

  override fun deserialize(decoder: Decoder): AskMode {
    // A decode exception turns into null here, which matches no token below.
    val raw = runCatching { decoder.decodeString() }.getOrNull()
    // The lookup runs in reverse over the table and is case-sensitive: "canned" gives CANNED,
    // while "Canned" or null gives FULL.
    return WIRE.entries.firstOrNull { it.value == raw }?.key ?: AskMode.FULL
  }
}
