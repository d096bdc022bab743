/*
 * Holds a voucher that kotlinx.serialization reads and writes, with snake_case JSON names and a
 * custom serializer for each byte field, and derives two strings from it. The Authorization value
 * joins the UTF-8 epoch ID, nonce and signature, then encodes them with the unpadded URL-safe
 * Base64 helper from WireCodec. The store key is the nonce in lower-case hex, so two vouchers with
 * the same nonce share a key.
 */
package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class Voucher(
    @SerialName("epoch_id") val epochID: String,
    @Serializable(with = Base64ByteArraySerializer::class) val nonce: ByteArray,
    @Serializable(with = Base64ByteArraySerializer::class) val sig: ByteArray,
    @SerialName("sk_priv") @Serializable(with = Base64ByteArraySerializer::class) val skPriv: ByteArray,
    @SerialName("sk_pub") @Serializable(with = Base64ByteArraySerializer::class) val skPub: ByteArray,
    val tier: Tier,
    @SerialName("minted_at") val mintedAt: Long,
    @SerialName("ttl_secs") val ttlSecs: Long,
    @Serializable(with = Base64ByteArraySerializer::class) val tag: ByteArray = ByteArray(16),
    @SerialName("budget_bytes") val budgetBytes: Long = 0L,
) {
    /** Value for the `Authorization` header: `"Ticket " + Base64URL(epochID || nonce || sig)`. */
    val authorization: String
        get() {
            // No separator or length prefix is written between the parts: an epochID of "e1" adds
            // 2 bytes, and the nonce and sig bytes follow directly.
            val raw = epochID.toByteArray(Charsets.UTF_8) + nonce + sig
            return "Ticket ${raw.toBase64Url()}"
        }

    /** Stable lookup key for a vouchers-store entry. */
    val storageKey: String
        get() = "com.seldafen.voucher.${nonce.toHexLower()}"

    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean =
        other is Voucher &&
            epochID == other.epochID &&
            nonce.contentEquals(other.nonce) &&
            sig.contentEquals(other.sig) &&
            skPriv.contentEquals(other.skPriv) &&
            skPub.contentEquals(other.skPub) &&
            tier == other.tier &&
            mintedAt == other.mintedAt &&
            ttlSecs == other.ttlSecs &&
            tag.contentEquals(other.tag) &&
            budgetBytes == other.budgetBytes

    /**
     * Folds the same fields as equals, using content hashes for arrays, so vouchers that are equal
     * by content also hash equally; Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = epochID.hashCode()
        result = result * 31 + nonce.contentHashCode()
        result = result * 31 + sig.contentHashCode()
        result = result * 31 + skPriv.contentHashCode()
        result = result * 31 + skPub.contentHashCode()
        result = result * 31 + tier.hashCode()
        result = result * 31 + mintedAt.hashCode()
        result = result * 31 + ttlSecs.hashCode()
        result = result * 31 + tag.contentHashCode()
        result = result * 31 + budgetBytes.hashCode()
        return result
    }

    /**
     * Only the tier's wire value is printed, so the key, signature and nonce bytes never appear in
     * logs built from this string.
     */
    override fun toString(): String = "Voucher(tier=${tier.wireValue})"
}
