package com.seldafen.app.connect

/**
 * Soft-warn values for the backup data plan: what is left, when it resets, and
 * whether the warning offers a "See plans" button.
 */
data class BackupWarning(
    val leftBytes: Long,
    val resetsAt: Long,
    val seePlans: Boolean,
)
