package com.seldafen.app.devices

/**
 * Outcome of the public address probe, or [Checking] while it still runs.
 */
sealed interface PublicProbeState {
    data object Checking : PublicProbeState

    /** The probe finished without an address, for the reason in [why]. */
    data class None(
        val why: PublicProbeNoneWhy,
    ) : PublicProbeState

    /** The probe could not complete. */
    data object Failed : PublicProbeState

    data class Found(
        val ip: String,
    ) : PublicProbeState
}
