package com.seldafen.tunnel.net

import android.content.Intent

/** Outcome of a VPN prepare check. */
sealed class PrepareOutcome {
    /** Already prepared; the VPN may start now. */
    data object Ready : PrepareOutcome()
    /** The user must grant consent via the given intent. */
    data class NeedsConsent(val consent: Intent) : PrepareOutcome()
    /** Prepare threw an `IllegalStateException`. */
    data object ProfileConflict : PrepareOutcome()
}
