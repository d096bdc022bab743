package com.seldafen.tunnel.net

import android.content.Context
import android.net.VpnService

/**
 * Wraps [VpnService.prepare]. An [IllegalStateException] thrown by
 * prepare is recorded and reported as [PrepareOutcome.ProfileConflict].
 */
fun checkPrepare(context: Context): PrepareOutcome = try {
    // Null means the app is already prepared; otherwise the Intent requests user consent.
    when (val consent = VpnService.prepare(context)) {
        null -> PrepareOutcome.Ready
        else -> PrepareOutcome.NeedsConsent(consent)
    }
} catch (e: IllegalStateException) {
    // The conflict is recorded before the outcome is returned.
    VpnAdvisories.markProfileConflict()
    PrepareOutcome.ProfileConflict
}
