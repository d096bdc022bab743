package com.seldafen.app.account

/**
 * Hold-to-reveal gating for the account-number captions. Pure decision logic over the platform's
 * biometric `canAuthenticate` result.
 */
object AccountNumberReveal {

    /** Decides whether holding reveals only after a prompt or ungated with a warning. */
    fun decide(canAuthenticateResult: Int): RevealGate =
        // 0 is BiometricManager.BIOMETRIC_SUCCESS
        if (canAuthenticateResult == 0) {
            // Biometrics are available, so a hold reveals only after the prompt succeeds.
            RevealGate.REQUIRE_PROMPT
        } else {
            // Every nonzero result lands here, so unknown or future codes also reveal without a
            // prompt.
            RevealGate.REVEAL_UNGATED_WITH_WARNING
        }

    /**
     * A hold reveals ONLY on a successful authentication: any other outcome keeps the digits off
     * screen.
     */
    fun shouldReveal(outcome: PromptOutcome): Boolean = outcome == PromptOutcome.SUCCEEDED
}
