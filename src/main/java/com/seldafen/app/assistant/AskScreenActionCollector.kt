/*
 * Routes each effect the ask view model emits to a UI action: opening links, mail, the paywall,
 * app or OS screens, snackbars, diagnostics consent or an account-number reveal. It writes into
 * Compose state holders the screen owns (diagPreviewOnly, revealWarning, revealedNumber). For a
 * reveal, it reads biometric availability, lets AccountNumberReveal pick a gate, and either
 * reveals at once with a warning or after a prompt, then fetches the number in a coroutine on the
 * given scope.
 */
package com.seldafen.app.assistant

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import com.seldafen.app.R
import com.seldafen.app.account.AccountNumberReveal
import com.seldafen.app.account.PromptOutcome
import com.seldafen.app.account.RevealGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class AskScreenActionCollector(
    private val context: Context,
    private val onOpenPaywall: ((String?) -> Unit),
    private val onOpenAppScreen: ((String) -> Unit),
    private val viewModel: AskViewModel,
    private val scope: CoroutineScope,
    private val diagPreviewOnly: MutableState<Boolean>,
    private val revealWarning: MutableState<String?>,
    private val revealedNumber: MutableState<String?>,
    private val snackbar: SnackbarHostState,
    private val kt: AskKeyText,
) : FlowCollector<AskActionEffect> {
    override suspend fun emit(effect: AskActionEffect) {
        when (effect) {
            is AskActionEffect.OpenUrl -> openUrl(context, effect.url)
            is AskActionEffect.MailtoSupport -> openMailto(context, effect.handoffCode, effect.body)
            is AskActionEffect.OpenPaywall -> onOpenPaywall(effect.productId)
            is AskActionEffect.OpenAppScreen -> onOpenAppScreen(effect.screen)
            is AskActionEffect.OpenOsScreen -> openOsScreen(context, effect.screen)
            is AskActionEffect.LaunchPurchase -> { Unit }
            // The flag is written before the view model call, so it is already false when the
            // consent request runs.
            AskActionEffect.ShowDiagConsent -> {
                diagPreviewOnly.value = false
                viewModel.requestDiagConsent()
            }
            AskActionEffect.RevealAccountNumber ->
                revealAccountNumber(context, viewModel, scope, revealWarning, revealedNumber)
            is AskActionEffect.Notice -> scope.launch { snackbar.showSnackbar(kt.textOr(effect.key, "")) }
            is AskActionEffect.ConfirmToken -> Unit
        }
    }

    private fun revealAccountNumber(
        context: Context,
        model: AskViewModel,
        scope: CoroutineScope,
        revealWarning: MutableState<String?>,
        revealedNumber: MutableState<String?>,
    ) {
        // May be null; it is only needed by the prompt branch.
        val activity = context.findFragmentActivity()
        // Status for strong biometrics or device credential, which decide maps to a gate.
        val biometricStatus = BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        // The reveal gate decides from the biometric status: either reveal at once with a warning,
        // or only after a successful prompt.
        fun launchReveal() {
            // On a null number only the warning is set and revealedNumber keeps its old value.
            scope.launch {
                val number = model.accountNumberProvider()
                if (number == null) {
                    revealWarning.value = context.getString(R.string.numberStale_revealNone)
                    return@launch
                }
                revealedNumber.value = number
            }
        }
        when (AccountNumberReveal.decide(biometricStatus)) {
            RevealGate.REVEAL_UNGATED_WITH_WARNING -> {
                // The warning is set before the fetch starts, so it shows even if the number comes
                // back null.
                revealWarning.value = context.getString(R.string.ask_account_number_ungated_warning)
                launchReveal()
            }
            RevealGate.REQUIRE_PROMPT -> {
                // Without a FragmentActivity no prompt can be shown, so nothing is revealed and no
                // warning is set.
                if (activity == null) return
                promptAskReveal(activity) { outcome ->
                    if (AccountNumberReveal.shouldReveal(outcome)) launchReveal()
                }
            }
        }
    }
}
