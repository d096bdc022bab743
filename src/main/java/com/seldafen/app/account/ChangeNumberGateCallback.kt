package com.seldafen.app.account

import androidx.biometric.BiometricPrompt

/**
 * Biometric callback for the change-number gate: calls [onGranted] once authentication
 * succeeds and the reveal policy allows it.
 */
class ChangeNumberGateCallback(private val onGranted: () -> Unit) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Success alone is not enough; the reveal policy must also agree before onGranted runs.
        if (AccountNumberReveal.shouldReveal(PromptOutcome.SUCCEEDED)) onGranted()
    }
}
