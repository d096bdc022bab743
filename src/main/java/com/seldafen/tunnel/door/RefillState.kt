package com.seldafen.tunnel.door

/**
 * Each handled event yields the next state through RefillOutcome.
 */
data class RefillState(
    /** When the next mint is due; `null` when none is scheduled. */
    val due: Long? = null,
    /** Whether a mint has been deferred. */
    val deferred: Boolean = false,
    /** Time of the last connect; `null` when none was seen. */
    val lastConnectAt: Long? = null,
)
