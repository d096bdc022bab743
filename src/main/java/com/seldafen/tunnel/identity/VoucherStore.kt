package com.seldafen.tunnel.identity

import com.seldafen.tunnel.door.RingRow
import com.seldafen.tunnel.door.RingStamp

/**
 * Same-key renewal is disabled.
 */
public const val SAME_KEY_RENEWAL_ENABLED: Boolean = false

/**
 * Sameness — two stored vouchers match when their `skPub` bytes are equal.
 */
private fun StoredVoucherWire.sameKey(other: StoredVoucherWire): Boolean =
    voucher.skPub.contentEquals(other.voucher.skPub)

/** Maps a stored voucher to its ring row, deriving the presented stamp. */
private fun StoredVoucherWire.row(): RingRow = RingRow(
    voucherId = voucher.nonce.hex(),
    voucherXpub = voucher.skPub.hex(),
    epoch = voucher.epochID,
    tier = voucher.tier,
    mintedAt = voucher.mintedAt,
    ttlSecs = voucher.ttlSecs,
    presented = presentedAt?.let { RingStamp.At(it) } ?: if (spent) RingStamp.Unknown else RingStamp.Never,
)

/** Lowercase hex encoding, two digits per byte. */
private fun ByteArray.hex(): String =
    joinToString("") { "%02x".format(it) }
