package com.seldafen.app.registry

/**
 * One number-recovery step: what to do [next] (`done`, `probe_stored`, `probe_pending`), the
 * [outcome] word when done, and whether to [promote] the pending number, [clearPending] it, or
 * treat the stored number as [stale].
 */
data class NumberStep(
    val next: String,
    val outcome: String?,
    val promote: Boolean,
    val clearPending: Boolean,
    val stale: Boolean,
)
