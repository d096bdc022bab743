/*
 * Decides whether a dedicated-IP detail may be shown on this device. AccountNumberReveal
 * classifies the device's authentication capability, and IpGate.run then either reveals at once
 * with ungated set to true or runs a prompt and reveals with ungated set to false. requireIpGate
 * supplies the Android side by checking BiometricManager and showing a BiometricPrompt, whose
 * callbacks become PromptOutcome values.
 */
package com.seldafen.app.account.ip

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.seldafen.app.R
import com.seldafen.app.account.AccountNumberReveal
import com.seldafen.app.account.PromptOutcome
import com.seldafen.app.account.RevealGate

/** Authenticators accepted by the IP gate: strong biometrics or the device credential. */
const val IP_AUTHENTICATORS: Int =
    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

/** Dedicated-IP gate: either reveals right away with `ungated = true`, or runs the
 *  prompt and reveals with `ungated = false` only when its outcome allows it.
 */
object IpGate {
    /**
     * The prompt receives a completion callback rather than returning a result, so authentication
     * can finish later on the main executor.
     */
    fun run(
        canAuthenticate: Int,
        prompt: ((PromptOutcome) -> Unit) -> Unit,
        reveal: (ungated: Boolean) -> Unit,
    ) {
        when (AccountNumberReveal.decide(canAuthenticate)) {
            RevealGate.REVEAL_UNGATED_WITH_WARNING -> reveal(true)
            // A rejected outcome leaves reveal uncalled, so the caller gets no denial signal.
            RevealGate.REQUIRE_PROMPT -> prompt { outcome ->
                if (AccountNumberReveal.shouldReveal(outcome)) reveal(false)
            }
        }
    }
}

/** Runs [IpGate] with a BiometricPrompt shown on [activity]. */
fun requireIpGate(activity: FragmentActivity, reveal: (Boolean) -> Unit) {
    // These authenticator flags match the ones given to the prompt, so the capability check
    // describes the prompt actually shown.
    val canAuthenticate = BiometricManager.from(activity).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    IpGate.run(
        canAuthenticate = canAuthenticate,
        prompt = { done ->
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                // A single rejected attempt calls onAuthenticationFailed, which is not overridden,
                // so the prompt stays open and only a final error or cancellation reports
                // FAILED_OR_CANCELLED.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    done(PromptOutcome.SUCCEEDED)
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    done(PromptOutcome.FAILED_OR_CANCELLED)
            }
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.ip_gate_title))
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build()
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            prompt.authenticate(info)
        },
        reveal = reveal,
    )
}
