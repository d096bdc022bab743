package com.seldafen.app.registry

/**
 * One step of the settle loop.
 */
sealed interface SettleStep {
    /** Read again after [afterSecs] seconds. */
    data class Read(val afterSecs: Long, val foreground: Boolean) : SettleStep

    /**
     * Carries no delay, so nothing further is read.
     */
    data object Settled : SettleStep

    data object GiveUp : SettleStep
}
