/*
 * Holds one immutable snapshot of connection state with its flags and reason codes, and derives
 * from the state whether it counts as idle or as a state where connecting starts.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode

/**
 * As a data class, equality covers every field including seq, so two snapshots that differ only in
 * seq are unequal.
 */
data class Snap(
    val seq: Long,
    val state: ConnectionState,
    val headline: String,
    val code: ReasonCode?,
    val offerSwitch: Boolean,
    val moved: Boolean,
    val `protected`: Boolean,
    val carrying: Boolean,
    val halted: Boolean,
    val held: Boolean,
    val paused: Boolean,
    val stoppedBy: StopBy?,
    val everUp: Boolean,
    val report: ReasonCode?,
    val pq: ReasonCode?,
    val refusal: ReasonCode?,
    /** Where [refusal] came from. */
    val refusalFrom: String?,
    val budgetLow: Boolean,
    val retryAt: Long?,
    val expiresAt: Long?,
    val place: String?,
    val installed: String? = null,
    val borrowed: Boolean = false,
) {
    val idle: Boolean get() = state == ConnectionState.Idle
    /**
     * Idle is matched by equality, while Failed and Revoked are matched by type, so any instance
     * of those types qualifies.
     */
    val startsOnConnect: Boolean
        get() = idle || state is ConnectionState.Failed || state is ConnectionState.Revoked
}
