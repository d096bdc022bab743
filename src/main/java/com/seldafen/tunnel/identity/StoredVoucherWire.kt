package com.seldafen.tunnel.identity

import com.seldafen.core.wire.Voucher
import kotlinx.serialization.Serializable

/** A stored voucher entry; [presentedAt] is optional and defaults to null. */
@Serializable
internal data class StoredVoucherWire(
    val voucher: Voucher,
    val spent: Boolean,
    val presentedAt: String? = null,
)
