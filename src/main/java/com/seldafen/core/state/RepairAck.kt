/*
 * Pairs a repair request's outcome, one of four fixed values, with a retry delay in seconds.
 */
package com.seldafen.core.state

data class RepairAck(
    val outcome: Outcome,
    val retryAfterSeconds: Long,
) {
    enum class Outcome { STARTED, ALREADY_TRYING, EXHAUSTED, NOT_RUNNING }

    companion object {
        const val NUDGE_COOLDOWN_SECONDS = 20L
    }
}
