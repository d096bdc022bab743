package com.seldafen.tunnel.door

/** Per-nonce presentation facts from the brain — expiry and live flag only. */
data class RingView(val expiresAt: Long, val live: Boolean)
