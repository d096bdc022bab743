package com.seldafen.app.mesh

/**
 * A pending destructive action awaiting explicit confirmation.
 */
sealed interface PendingConfirm {
    /**
     * Holds every grant the stop affects, so one confirmation covers them all.
     */
    data class StopSharingExit(
        val exitLabel: String,
        val grants: List<Grant>
    ) : PendingConfirm

    data class RemovePerson(val grant: Grant) : PendingConfirm
}
