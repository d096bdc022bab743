package com.seldafen.app.connect

import com.seldafen.app.onboarding.FirstRun

/**
 * Decides which gate, if any, stands between a connect tap and the connect:
 * the data-use consent first, then the OS VPN consent.
 */
internal object ConnectGate {
    /** Whether the consent prompt was already shown during this process. */
    @Volatile
    var consentShownThisProcess: Boolean = false

    /** First failed step wins, in presentation order: data use, then VPN consent. */
    fun next(dataUseAccepted: Boolean, needsVpnConsent: Boolean): ConnectGateStep = when {
        // The data-use check runs first, so the VPN consent step is never returned while
        // FirstRun.mayProceed refuses.
        !FirstRun.mayProceed(dataUseAccepted) -> ConnectGateStep.DATA_USE
        needsVpnConsent -> ConnectGateStep.VPN_CONSENT
        else -> ConnectGateStep.PROCEED
    }
}
