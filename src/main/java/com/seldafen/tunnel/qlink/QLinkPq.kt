package com.seldafen.tunnel.qlink

/**
 * PQ gate state with its `ne.pq_*` signal code.
 */
data class QLinkPq(
    /** The gate value. */
    val gate: String,
    /** Whether the gate is stalled. */
    val stalled: Boolean,
    /** Whether a forwarder is involved. */
    val forwarder: Boolean,
) {
    /** The `ne.pq_*` signal code for the gate. */
    val code: String get() = "ne.pq_$gate"
}
