package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A typed content block.
 *
 * On the wire, a block is internally tagged by its `type` field, e.g. `{"type": "code", ...}`.
 * This uses [JsonClassDiscriminator] directly on this sealed class.
 */
@Serializable
@JsonClassDiscriminator("type")
public sealed class AskBlock {

    /** Plain-text fallback for the block. */
    public abstract val fallback: String

    /**
     * Selected when the "type" field equals "code". No property here may be named "type", as it
     * would clash with the discriminator. No field has a default, so decoding fails if any is
     * missing.
     */
    @Serializable
    @SerialName("code")
    public data class Code(

        /** Declared language/kind metadata. */
        public val kind: AskCodeKind,

        /** The code text for the [kind]. */
        public val value: String,

        /** Expiry timestamp of the block, serialized as `expires_at`. */
        @SerialName("expires_at")
        public val expiresAt: Long,

        /** Plain-text summary of the block. Required on the wire. */
        public override val fallback: String,
    ) : AskBlock()

}
