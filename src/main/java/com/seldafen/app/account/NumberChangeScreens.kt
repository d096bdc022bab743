/*
 * Compose screens for replacing the account number, for entering a number after it has gone stale,
 * and for showing a short-lived support code, all driven by state flows on AccountViewModel. The
 * change flow is entered through the lambda from rememberChangeNumberGate, which calls onGranted
 * either directly or after a BiometricPrompt succeeds. ChangeNumberScreen then draws one step per
 * NumberChangeFlow value, and each step sends user actions back to viewModel.numberChange, whose
 * flow decides what is drawn next. StaleNumberView and EnterNewNumberScreen use the same
 * controller through dismissStale, staleVerify and verifyStale, while SupportCodeRow only reads
 * viewModel.supportCode.state and leaves fetching to the caller's onGet. numberBlock puts up to
 * four space-separated groups of the formatted number on each line, so five groups become one line
 * of four and a second line of one.
 */
package com.seldafen.app.account

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.design.FvpnTopBar
import com.seldafen.app.devices.PrivateClipboard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Number-change, stale-number and support-code screens.
 */

/** Grouped block for the freshly minted number: groups of 4, each block on its own line. */
fun numberBlock(number: String): String =
    AccountNumber.format(number).split(' ').chunked(4).joinToString("\n") { it.joinToString(" ") }

/**
 * Gate for entering number change. When the reveal decision is ungated the flow proceeds
 * directly; without a prompt host the no-prompt warning is shown; otherwise biometric or
 * device-credential authentication is required.
 */
@Composable
fun rememberChangeNumberGate(onGranted: () -> Unit): () -> Unit {
    // The strings are resolved here during composition because stringResource is composable and
    // cannot be called inside the plain lambda returned below.
    val context = LocalContext.current
    val title = stringResource(R.string.numberChange_row)
    val authReason = stringResource(R.string.numberChange_authReason)
    val noPrompt = stringResource(R.string.account_reveal_warning_noPromptHost)
    // The gate is rebuilt whenever any key changes, so a caller that passes a fresh onGranted
    // lambda on every recomposition also gets a fresh gate each time.
    return remember(context, onGranted, noPrompt, title, authReason) {
        {
            // The manager and prompt host are looked up when the gate is invoked, so authenticator
            // availability reflects the device at tap time rather than at composition.
            val manager = BiometricManager.from(context)
            // BiometricPrompt needs a FragmentActivity, so a null host means no prompt can be
            // shown from this context.
            val promptHost = context.findFragmentActivity()
            // canAuthenticate returns a status code for the combined
            // credential-or-strong-biometric mask, and decide maps that status to a RevealGate;
            // only REVEAL_UNGATED_WITH_WARNING skips authentication.
            val gate = AccountNumberReveal.decide(
                manager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    or BiometricManager.Authenticators.BIOMETRIC_STRONG))
            // The ungated case is checked before the host, so a device without authenticators
            // still proceeds even when no FragmentActivity is found.
            if (gate == RevealGate.REVEAL_UNGATED_WITH_WARNING) {
                onGranted()
            } else if (promptHost == null) {
                // Without a host the user only sees the toast; onGranted is not called, so the
                // flow is not entered.
                Toast.makeText(context, noPrompt, Toast.LENGTH_LONG).show()
            } else {
                // Callbacks run on the host's main executor, so onGranted runs on the main thread.
                // The prompt allows the same authenticator mask that was checked, and because
                // DEVICE_CREDENTIAL is allowed the builder must not set a negative button.
                BiometricPrompt(promptHost, ContextCompat.getMainExecutor(promptHost),
                    object : BiometricPrompt.AuthenticationCallback() {
                        // Only success is handled; errors, cancellation and failed attempts fall
                        // through to the base callback's empty methods and leave the user where
                        // they were.
                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult,
                        ) {
                            onGranted()
                        }
                    }).authenticate(BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(authReason)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        or BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build())
            }
        }
    }
}

/** Change-number flow screen: device review, new number, proof, commit. */
@Composable
fun ChangeNumberScreen(viewModel: AccountViewModel) {
    // The controller is read from the view model, so every step below shares its state and
    // methods.
    val controller = viewModel.numberChange
    // Collection follows the lifecycle and pauses while the screen is below STARTED; the last
    // value is still drawn when it resumes.
    val current by controller.flow.collectAsStateWithLifecycle()

    // System Back and the Up arrow only navigate Home; this screen calls no reset, so any progress
    // is left to the controller.
    BackHandler { viewModel.navigate(AccountDestination.Home) }

    FvpnTopBar(title = stringResource(R.string.numberChange_row),
        onUp = { viewModel.navigate(AccountDestination.Home) }) { padding ->
        Surface(modifier = Modifier.fillMaxWidth().padding(padding).testTag("account.changeNumber")) {
            Column(modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Binding the value to flow lets the data-carrying branches read their fields
                // after the smart cast.
                when (val flow = current) {
                    // Idle and LoadingDevices share the loading text, so a flow that has not
                    // started yet looks the same as one fetching devices.
                    NumberChangeFlow.Idle, NumberChangeFlow.LoadingDevices -> {
                        Text(stringResource(R.string.numberChange_review_loading))
                    }
                    NumberChangeFlow.ReviewFailed -> {
                        Text(stringResource(R.string.numberChange_review_failed),
                            color = MaterialTheme.colorScheme.error)
                        // Retry reuses continueFromReview, the same call the review step makes to
                        // move forward.
                        Button(onClick = { controller.continueFromReview() },
                            modifier = Modifier.testTag("account.changeNumber.retry")) {
                            Text(stringResource(R.string.account_tryAgain))
                        }
                    }
                    is NumberChangeFlow.Review -> ReviewStep(
                        review = flow, controller = controller)
                    // Preparing, Committing and Checking show text only, so the user has no action
                    // until the flow moves on.
                    NumberChangeFlow.Preparing -> {
                        Text(stringResource(R.string.account_checking))
                    }
                    is NumberChangeFlow.Show -> ShowStep(
                        number = flow.number, controller = controller)
                    is NumberChangeFlow.Prove -> ProveStep(
                        prove = flow, controller = controller)
                    NumberChangeFlow.Committing -> {
                        Text(stringResource(R.string.numberChange_working),
                            modifier = Modifier.testTag("account.changeNumber.working"))
                    }
                    NumberChangeFlow.Done -> {
                        Text(stringResource(R.string.numberChange_done_title),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.testTag("account.changeNumber.done"))
                        Text(stringResource(R.string.numberChange_done_body))
                        Button(onClick = { viewModel.navigate(AccountDestination.Home) }) {
                            Text(stringResource(R.string.common_back_home))
                        }
                    }
                    NumberChangeFlow.Checking -> {
                        Text(stringResource(R.string.numberChange_checking),
                            modifier = Modifier.testTag("account.changeNumber.checking"))
                    }
                    // After a change that did not take effect, reset is the only action offered,
                    // restarting the flow rather than leaving the screen.
                    NumberChangeFlow.DidntChange -> {
                        Text(stringResource(R.string.numberChange_didntChange),
                            modifier = Modifier.testTag("account.changeNumber.didntChange"))
                        Button(onClick = { controller.reset() }) {
                            Text(stringResource(R.string.numberChange_startAgain))
                        }
                    }
                    // CouldntCheck offers only the way Home, with no retry from this screen.
                    NumberChangeFlow.CouldntCheck -> {
                        Text(stringResource(R.string.numberChange_couldntCheck),
                            modifier = Modifier.testTag("account.changeNumber.couldntCheck"))
                        Button(onClick = { viewModel.navigate(AccountDestination.Home) }) {
                            Text(stringResource(R.string.common_back_home))
                        }
                    }
                    is NumberChangeFlow.Failed -> {
                        // The failure message is shown as the controller supplies it, not as a
                        // string resource.
                        Text(flow.message, color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.testTag("account.changeNumber.error"))
                        // canRetry picks the button: reset when the flow can be restarted,
                        // otherwise only navigation Home.
                        if (flow.canRetry) {
                            Button(onClick = { controller.reset() }) {
                                Text(stringResource(R.string.numberChange_startAgain))
                            }
                        } else {
                            Button(onClick = { viewModel.navigate(AccountDestination.Home) }) {
                                Text(stringResource(R.string.common_back_home))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists the devices under review and confirms each removal in a dialog before calling the
 * controller. confirmRemove holds the device awaiting confirmation and is not keyed on review, so
 * an open dialog survives updates to the device list.
 */
@Composable
private fun ReviewStep(review: NumberChangeFlow.Review, controller: NumberChangeController) {
    var confirmRemove by remember { mutableStateOf<ReviewDevice?>(null) }
    Text(stringResource(R.string.numberChange_review_title),
        style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.numberChange_review_body))
    // Each device column is tagged with its hash, the same value later passed to remove.
    review.devices.forEach { device ->
        Column(modifier = Modifier
            .fillMaxWidth()
            .testTag("account.changeNumber.device.${device.hash}")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Text(device.name, style = MaterialTheme.typography.bodyLarge)
                // The new label is drawn beside the name only when isNew is set.
                if (device.isNew) {
                    Text(stringResource(R.string.numberChange_device_new),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary)
                }
            }
            Text(stringResource(R.string.numberChange_device_joined,
                formatNoticeDate(device.joinedAtEpochSeconds)),
                style = MaterialTheme.typography.bodySmall)
            // The current device gets a label instead of a remove button, so it can never be
            // offered for removal here.
            if (device.isThisDevice) {
                Text(stringResource(R.string.numberChange_device_thisDevice),
                    style = MaterialTheme.typography.bodySmall)
            } else {
                // Remove buttons are disabled while review.removing is non-null, so only one
                // removal runs at a time.
                TextButton(onClick = { confirmRemove = device },
                    enabled = review.removing == null) {
                    Text(stringResource(R.string.numberChange_device_remove))
                }
            }
        }
    }
    // A removal error is drawn under the list and clears only when the controller sends a review
    // without one.
    review.removeError?.let {
        Text(it, color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("account.changeNumber.removeError"))
    }
    // Continue is disabled during a removal too, so the flow cannot move on with a removal still
    // in progress.
    Button(onClick = { controller.continueFromReview() },
        modifier = Modifier.testTag("account.changeNumber.continue"),
        enabled = review.removing == null) {
        Text(stringResource(R.string.account_continue))
    }
    // Confirming clears confirmRemove before calling remove, so the dialog closes at once instead
    // of waiting for the result.
    confirmRemove?.let { device ->
        AlertDialog(onDismissRequest = { confirmRemove = null },
            title = { Text(stringResource(R.string.numberChange_remove_title, device.name)) },
            text = { Text(stringResource(R.string.numberChange_remove_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = null
                    controller.remove(device.hash)
                }) { Text(stringResource(R.string.numberChange_device_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = null }) {
                    Text(stringResource(R.string.numberChange_remove_cancel))
                }
            })
    }
}

/**
 * Shows the new number with copy and save-to-password-manager actions; only the final button
 * advances the flow.
 */
@Composable
private fun ShowStep(number: String, controller: NumberChangeController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Labels are read here because the click lambdas below are not composable and cannot call
    // stringResource.
    val numberFieldLabel = stringResource(R.string.account_numberFieldLabel)
    val copied = stringResource(R.string.account_create_copied)
    val copyLabel = stringResource(R.string.account_create_copy)
    val savedCredentialLabel = stringResource(R.string.account_create_savedCredentialLabel)
    // Keyed on the number: a new number resets the copy and save state.
    var copiedFlash by remember(number) { mutableStateOf(false) }
    // The MutableState object itself is kept so saveAccountPassword can write an error into it;
    // saveError below is a delegate over the same state.
    val saveErrorState = remember(number) { mutableStateOf<String?>(null) }
    var saveError by saveErrorState
    // The "copied" label reverts after two seconds.
    LaunchedEffect(copiedFlash) {
        // The effect restarts only when copiedFlash changes, so a second tap while it is already
        // true does not extend the two seconds; setting it back to false restarts the effect,
        // which then does nothing.
        if (copiedFlash) { delay(2_000); copiedFlash = false }
    }
    Text(stringResource(R.string.numberChange_show_title),
        style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.numberChange_show_body))
    // The new number as a grouped monospace block.
    Text(numberBlock(number),
        style = MaterialTheme.typography.titleMedium,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.testTag("account.changeNumber.number"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Copying uses PrivateClipboard with the number field label and marks copiedFlash so the
        // button text switches to the copied label.
        OutlinedButton(onClick = {
            PrivateClipboard.copy(context, numberFieldLabel, number)
            copiedFlash = true
        }, modifier = Modifier.testTag("account.changeNumber.copy")) {
            Text(if (copiedFlash) copied else copyLabel)
        }
        // The plain context is used as a fallback when no FragmentActivity is found. The save runs
        // in the composition's scope, so it is cancelled if this step leaves the composition.
        OutlinedButton(onClick = {
            val host = context.findFragmentActivity() ?: context
            scope.launch {
                saveAccountPassword(host, savedCredentialLabel, number, saveErrorState)
            }
        }, modifier = Modifier.testTag("account.changeNumber.save")) {
            Text(stringResource(R.string.account_create_saveToPasswordManager))
        }
    }
    // A save error appears under the buttons and is cleared when the number changes, because its
    // state is keyed on number.
    saveError?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    Text(stringResource(R.string.numberChange_show_footnote),
        style = MaterialTheme.typography.bodySmall)
    // controller.saved() is the only way forward from this step; copying or saving never advances
    // the flow by itself.
    Button(onClick = { controller.saved() },
        modifier = Modifier.testTag("account.changeNumber.saved")) {
        Text(stringResource(R.string.account_continue))
    }
}

/**
 * Asks the user to type the new number back as proof. answer is not keyed on prove, so the typed
 * text is kept when a mismatch comes back.
 */
@Composable
private fun ProveStep(prove: NumberChangeFlow.Prove, controller: NumberChangeController) {
    var answer by remember { mutableStateOf("") }
    Text(stringResource(R.string.numberChange_prove_title),
        style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.numberChange_prove_body))
    OutlinedTextField(value = answer, onValueChange = { answer = it },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("account.changeNumber.input"),
        label = { Text(stringResource(R.string.account_numberFieldLabel)) },
        keyboardOptions = accountNumberKeyboard)
    // The mismatch line reflects the controller's last check, not the text now in the field.
    if (prove.mismatch) {
        Text(stringResource(R.string.numberChange_prove_mismatch),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("account.changeNumber.mismatch"))
    }
    // The raw field text is sent; nothing here trims or reformats it before prove.
    Button(onClick = { controller.prove(answer) },
        modifier = Modifier.testTag("account.changeNumber.confirm")) {
        Text(stringResource(R.string.numberChange_prove_confirm))
    }
    // back hands the step change to the controller, which decides where the flow returns.
    TextButton(onClick = { controller.back() },
        modifier = Modifier.testTag("account.changeNumber.back")) {
        Text(stringResource(R.string.numberChange_prove_back))
    }
}

/** Stale-number notice, plus the entry card when [cardVisible]. */
@Composable
fun StaleNumberView(viewModel: AccountViewModel, cardVisible: Boolean) {
    // This notice is drawn whether or not the card is visible.
    Text(stringResource(R.string.numberStale_revealNone),
        modifier = Modifier.testTag("account.identity.stale.none"))
    // The card and its two actions are shown only when the caller sets cardVisible.
    if (cardVisible) {
        Column(modifier = Modifier
            .padding(top = 8.dp)
            .testTag("account.identity.stale"),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.numberStale_title),
                style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.numberStale_body),
                style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Entering the new number opens EnterNewNumberScreen, which verifies it through
                // the same controller.
                Button(onClick = {
                    viewModel.navigate(AccountDestination.EnterNewNumber)
                }, modifier = Modifier.testTag("account.identity.stale.enter")) {
                    Text(stringResource(R.string.numberStale_enter))
                }
                val controller = viewModel.numberChange
                // Not now calls dismissStale; whether the card stays hidden depends on the
                // caller's cardVisible.
                TextButton(onClick = { controller.dismissStale() },
                    modifier = Modifier.testTag("account.identity.stale.notNow")) {
                    Text(stringResource(R.string.numberStale_notNow))
                }
            }
        }
    }
}

/** Stale-number entry: the user types the new number and it is verified. */
@Composable
fun EnterNewNumberScreen(viewModel: AccountViewModel) {
    // This screen shares numberChange with the change flow but reads staleVerify, not flow.
    val controller = viewModel.numberChange
    val verify by controller.staleVerify.collectAsStateWithLifecycle()
    // The typed text lives only in this composition and is lost when the screen leaves it.
    var answer by remember { mutableStateOf("") }
    BackHandler { viewModel.navigate(AccountDestination.Home) }
    FvpnTopBar(title = stringResource(R.string.numberStale_enter),
        onUp = { viewModel.navigate(AccountDestination.Home) }) { padding ->
        Surface(modifier = Modifier.fillMaxWidth().padding(padding).testTag("account.enterNumber")) {
            Column(modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only Saved replaces the form; every other state, including any not named below,
                // keeps the input field visible.
                when (verify) {
                    StaleVerify.Saved -> {
                        Text(stringResource(R.string.numberStale_saved),
                            modifier = Modifier.testTag("account.enterNumber.saved"))
                        Button(onClick = { viewModel.navigate(AccountDestination.Home) }) {
                            Text(stringResource(R.string.common_back_home))
                        }
                    }
                    else -> {
                        Text(stringResource(R.string.numberChange_prove_body))
                        OutlinedTextField(value = answer, onValueChange = { answer = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("account.enterNumber.input"),
                            label = { Text(stringResource(R.string.account_numberFieldLabel)) },
                            keyboardOptions = accountNumberKeyboard)
                        // Mismatch, Offline and Checking each add their own line, and at most one
                        // shows because verify holds a single value.
                        if (verify == StaleVerify.Mismatch) {
                            Text(stringResource(R.string.numberStale_mismatch),
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.testTag("account.enterNumber.mismatch"))
                        }
                        if (verify == StaleVerify.Offline) {
                            Text(stringResource(R.string.numberStale_offline),
                                color = MaterialTheme.colorScheme.error)
                        }
                        if (verify == StaleVerify.Checking) {
                            Text(stringResource(R.string.account_checking))
                        }
                        // Save is disabled while Checking, so repeated taps cannot start a second
                        // verification; the text is sent untrimmed.
                        Button(onClick = { controller.verifyStale(answer) },
                            modifier = Modifier.testTag("account.enterNumber.save"),
                            enabled = verify != StaleVerify.Checking) {
                            Text(stringResource(R.string.numberStale_save))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Support-code row: a get button when idle, a loading line, an error with retry, or the code
 * with its spoken description, expiry, copy and new-code controls.
 */
@Composable
fun SupportCodeRow(viewModel: AccountViewModel, onGet: () -> Unit) {
    // state drives the single when below; this row never fetches a code itself and calls onGet for
    // every request.
    val state by viewModel.supportCode.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The row title string doubles as the clipboard label for the copied code.
    val copyLabel = stringResource(R.string.supportCode_row)
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(top = 8.dp)
        .testTag("account.supportCode"),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.supportCode_row),
            style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.supportCode_rowHint),
            style = MaterialTheme.typography.bodySmall)
        // One-line explanation of the tool, always shown.
        Text(stringResource(R.string.supportCode_body),
            style = MaterialTheme.typography.bodySmall)
        // Binding current lets the Ready branch read code and expiresAtEpochSeconds after the
        // smart cast.
        when (val current = state) {
            is SupportCodeState.Idle -> TextButton(onClick = onGet,
                modifier = Modifier.testTag("account.supportCode.get")) {
                Text(stringResource(R.string.supportCode_get))
            }
            is SupportCodeState.Loading -> Text(stringResource(R.string.supportCode_loading))
            is SupportCodeState.Failed -> {
                Text(stringResource(R.string.supportCode_error),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("account.supportCode.error"))
                // Retry after a failure calls the same onGet as the first request.
                TextButton(onClick = onGet) { Text(stringResource(R.string.supportCode_get)) }
            }
            is SupportCodeState.Ready -> {
                // Spoken form: the code's characters one by one, without the dashes.
                val spoken = stringResource(R.string.supportCode_a11y,
                    current.code.filter { it != '-' }.toCharArray().joinToString(", "))
                // The code is drawn as is, dashes included, while screen readers get the spoken
                // form; mergeDescendants false keeps that description on this text alone. For a
                // code AB-12 the spoken list is A, B, 1, 2.
                Text(current.code,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier
                        .semantics(mergeDescendants = false) { contentDescription = spoken }
                        .testTag("account.supportCode.code"))
                // The expiry is formatted once per composition, so the shown time does not change
                // until the row recomposes.
                Text(stringResource(R.string.supportCode_expires,
                    formatExpiry(current.expiresAtEpochSeconds)),
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = {
                        PrivateClipboard.copy(context, copyLabel, current.code)
                    }, modifier = Modifier.testTag("account.supportCode.copy")) {
                        Text(stringResource(R.string.supportCode_copy))
                    }
                    // New code also calls onGet, so getting, retrying and replacing a code all
                    // share one caller-supplied path.
                    TextButton(onClick = onGet,
                        modifier = Modifier.testTag("account.supportCode.new")) {
                        Text(stringResource(R.string.supportCode_new))
                    }
                }
            }
        }
    }
}

/** Expiry time formatted in the device's locale and time zone. */
private fun formatExpiry(epochSeconds: Long): String {
    // MEDIUM date with SHORT time; with no explicit locale the formatter follows the default
    // format locale.
    val formatter = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    // The system zone is read on every call, so a time zone change shows up at the next
    // recomposition.
    return formatter.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
}
