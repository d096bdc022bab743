/*
 * Renders the account screen's identity section in Compose, choosing one of five views from the
 * locally stored raw account number and the UI state: no account, linked without a local number,
 * unfinished sign-in, stale number, or the normal number view. In the normal view the number stays
 * masked until the user asks to reveal it. AccountNumberReveal then decides, from the device's
 * authentication capability, whether to show the number at once with a warning or to require a
 * BiometricPrompt. That prompt is hosted by the FragmentActivity found through
 * findFragmentActivity and run by promptReveal, whose outcome updates remembered composable state.
 */
package com.seldafen.app.account

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.tunnel.mesh.TunnelMesh

/**
 * Each branch except the unfinished one ends in the Devices entry or IdentityActions, so
 * navigation to devices stays reachable; onOpenDevices is passed through unchanged.
 */
@Composable
internal fun IdentitySection(
    viewModel: AccountViewModel,
    state: AccountUiState,
    isTv: Boolean,
    onOpenDevices: () -> Unit,
) {
    val context = LocalContext.current
    // Null here means no account number is stored on this device, which is what separates the
    // first two branches from the rest.
    val raw by viewModel.rawAccountNumber.collectAsStateWithLifecycle()
    // Reveal state is held in the composition rather than the view model, so it survives
    // recomposition but falls back to masked once the section leaves composition.
    var revealed by remember { mutableStateOf(false) }
    var revealError by remember { mutableStateOf<String?>(null) }
    // Both messages are resolved here because stringResource only works during composition, while
    // the onClick lambda that uses them runs outside it.
    val noLockMsg = stringResource(R.string.account_reveal_warning_noLock)
    val noActivityMsg = stringResource(R.string.account_reveal_warning_noPromptHost)

    Section(stringResource(R.string.account_section_identity)) {
        // Copying the delegated value into a local lets Kotlin smart-cast it, so the else branch
        // can pass number to AccountNumber.format as non-null.
        val number = raw
        // Order decides the view, since only the first matching branch runs: a linked device
        // without a stored number takes the second branch even if numberStale is set, and an
        // unfinished sign-in is shown before any stale-number check.
        when {
            number == null && !state.linked -> {
                Text(stringResource(R.string.account_identity_noAccount))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = { viewModel.navigate(AccountDestination.Create) },
                        modifier = Modifier.testTag("account.identity.create"),
                    ) { Text(text = stringResource(id = R.string.account_identity_createAccount)) }
                    // TV offers minting a pairing instead of the sign-in button shown elsewhere.
                    if (isTv) {
                        TextButton(
                            onClick = { viewModel.navigate(AccountDestination.PairMint) },
                            modifier = Modifier.testTag("account.identity.pairmint"),
                        ) { Text(text = stringResource(id = R.string.account_pairMint_title)) }
                    } else {
                        Button(
                            onClick = { viewModel.navigate(AccountDestination.Link) },
                            modifier = Modifier.testTag("account.identity.signin"),
                        ) { Text(text = stringResource(id = R.string.account_signIn)) }
                    }
                }
                // Within this branch number is null and linked is false, so only the dev config
                // flag can make the entry appear.
                if (devicesEntryVisible(number, state.linked, TunnelMesh.devConfigActive)) {
                    TextButton(
                        onClick = onOpenDevices,
                        modifier = Modifier.testTag("account.devices"),
                    ) { Text(text = stringResource(id = R.string.account_identity_devices)) }
                }
            }
            number == null -> {
                // Linked, but no number stored on this device.
                Text(
                    stringResource(R.string.account_identity_linked, state.accountLast4 ?: ""),
                    modifier = Modifier.testTag("account.identity.linked"),
                )
                // Number changes are never offered on TV, whatever the state allows.
                IdentityActions(viewModel, onOpenDevices, state.removable, numberChangeEnabled = state.numberChange && !isTv)
            }
            // Reached only with a non-null number, because both null cases were handled above.
            state.plan.trust != TrustState.UNKNOWN && !state.linked -> {
                // A number exists but sign-in was not completed; offer to finish it.
                Text(
                    stringResource(R.string.account_identity_unfinished),
                    modifier = Modifier.testTag("account.identity.unfinished"),
                )
                Button(
                    onClick = viewModel::create,
                    modifier = Modifier.testTag("account.identity.finishSignIn"),
                ) { Text(text = stringResource(id = R.string.account_identity_finishSignIn)) }
                // Collected only inside this branch, so the create flow is observed only while the
                // unfinished view is on screen.
                val flow by viewModel.createFlow.collectAsStateWithLifecycle()
                (flow as? CreateFlow.Failed)?.let {
                    Text(
                        it.entry.headline,
                        modifier = Modifier.testTag("account.identity.finishSignIn.error"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            state.numberStale -> {
                // The stale-number card is also suppressed on TV.
                StaleNumberView(viewModel, state.numberStaleCardVisible && !isTv)
                IdentityActions(viewModel, onOpenDevices, state.removable, numberChangeEnabled = state.numberChange && !isTv)
            }
            else -> {
                // The full number is formatted only after a reveal; when masked and maskedNumber
                // is null, an empty line is shown.
                val shown = if (revealed) AccountNumber.format(number) else state.maskedNumber ?: ""
                Text(
                    shown,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.testTag("account.identity.number"),
                )
                revealError?.let { err ->
                    Text(err, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                // The reveal button disappears once revealed; this section offers no way to mask
                // again.
                if (!revealed) {
                    TextButton(
                        onClick = {
                            val fragmentActivity = context.findFragmentActivity()
                            val bm = BiometricManager.from(context)
                            val authCapability = bm.canAuthenticate(
                                BIOMETRIC_STRONG or DEVICE_CREDENTIAL
                            )
                            val gate = AccountNumberReveal.decide(authCapability)
                            when (gate) {
                                // The warning reuses the error slot, so it shows in the error
                                // colour below the revealed number.
                                RevealGate.REVEAL_UNGATED_WITH_WARNING -> {
                                    // No device lock to ask: reveal the number, but say that
                                    // nothing protects it here.
                                    revealed = true
                                    revealError = noLockMsg
                                }
                                RevealGate.REQUIRE_PROMPT -> {
                                    // Reveal happens only when the prompt outcome allows it.
                                    if (fragmentActivity == null) {
                                        // BiometricPrompt needs a FragmentActivity host; without
                                        // one the number stays masked and the message explains
                                        // why.
                                        revealError = noActivityMsg
                                    } else {
                                        // The callback runs on the main executor, so these state
                                        // writes happen on the main thread and trigger
                                        // recomposition.
                                        promptReveal(fragmentActivity) { outcome ->
                                            if (AccountNumberReveal.shouldReveal(outcome)) {
                                                revealed = true
                                                // Clears any earlier message, such as the
                                                // missing-host one, after a later successful prompt.
                                                revealError = null
                                            }
                                            // else: stays masked.
                                        }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.testTag("account.identity.reveal"),
                    ) { Text(text = stringResource(id = R.string.account_identity_reveal)) }
                }
                IdentityActions(viewModel, onOpenDevices, state.removable, numberChangeEnabled = state.numberChange && !isTv)
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain, for example a theme wrapper around the activity, until a
 * FragmentActivity is found; returns null when the chain ends in any other context, and tailrec
 * compiles the walk into a loop.
 */
tailrec fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findFragmentActivity()
    else -> null
}

/**
 * Shows a biometric or device-credential prompt on the given activity and reports one final
 * PromptOutcome through onResult, delivered on the main thread.
 */
private fun promptReveal(activity: FragmentActivity, onResult: (PromptOutcome) -> Unit) {
    val executor = ContextCompat.getMainExecutor(activity)
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            onResult(PromptOutcome.SUCCEEDED)

        // Every error, including the user cancelling or dismissing the prompt, maps to the same
        // outcome, so the caller keeps the number masked.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
            onResult(PromptOutcome.FAILED_OR_CANCELLED)

        // This fires for each rejected attempt while the prompt stays open, so it reports
        // nothing; the final outcome comes from the callbacks above.
        override fun onAuthenticationFailed() {}
    }
    // Constructing the prompt with the activity ties it to that activity's lifecycle.
    val prompt = BiometricPrompt(activity, executor, callback)
    // No negative button is set, as the library rejects one when DEVICE_CREDENTIAL is among the
    // allowed authenticators.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(activity.getString(R.string.account_reveal_prompt_title))
        .setSubtitle(activity.getString(R.string.account_reveal_prompt_subtitle))
        // Biometric, falling back to the device credential.
        .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        .build()
    // No CryptoObject: the reveal gate is this prompt alone.
    prompt.authenticate(info)
}

/**
 * Whether the Devices entry is shown: once a number exists, the account is linked,
 * or a dev config is active.
 */
internal fun devicesEntryVisible(
    number: String?,
    linked: Boolean,
    devConfig: Boolean,
): Boolean = number != null || linked || devConfig
