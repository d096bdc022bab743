package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A block of a structured assistant reply. Blocks are told apart on the wire by the `type`
 * discriminator, pinned by an explicit `@SerialName` on every subclass. Every block carries a
 * plain [fallback] string.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    abstract val fallback: String

    /**
     * paid_until, quota and blocked may be absent from the JSON; tier, entitled, renewing and
     * fallback have no defaults, so decoding fails without them.
     */
    @Serializable
    @SerialName("status")
    data class Status(
        val tier: String,
        val entitled: Boolean,
        val renewing: Boolean,
        @SerialName("paid_until") val paidUntil: Long? = null,
        val quota: List<AskQuotaWindow> = emptyList(),
        val blocked: String? = null,
        override val fallback: String,
    ) : AskBlock()

    /**
     * Both md and fallback are required on the wire.
     */
    @Serializable
    @SerialName("text")
    data class Text(
        val md: String,
        override val fallback: String,
    ) : AskBlock()
}
