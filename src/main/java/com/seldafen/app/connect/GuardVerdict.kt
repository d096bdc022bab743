package com.seldafen.app.connect

import com.seldafen.core.wire.Tier

/**
 * The connect guard's answer at tap time (see [ConnectGuard.ask]).
 */
sealed interface GuardVerdict {
    /** Data-use consent must be given first. */
    data object Consent : GuardVerdict

    /** No location is chosen yet; the user picks one. */
    data object Choose : GuardVerdict

    /** The location needs a higher tier than the account holds. */
    data class Locked(
        val locationName: String,
        val minTier: Tier,
        val freeSmart: Boolean,
    ) : GuardVerdict

    /** Go ahead and connect. */
    data object Connect : GuardVerdict
}
