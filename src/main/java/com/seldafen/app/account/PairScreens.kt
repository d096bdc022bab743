/*
 * Two Compose screens pair devices through a short code: on one the user types and claims a code,
 * and on the other a code is minted and displayed. Both collect AccountViewModel flows with
 * lifecycle awareness and render a when over the current state, so each state change from the view
 * model recomposes the matching branch. Preview, confirm and mint requests go through gate.request
 * so the data-use gate can step in first, while the claim poll is called directly. Both screens
 * register BackToHome and offer an up action that navigates to AccountDestination.Home.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.design.FvpnTopBar
import kotlinx.coroutines.delay

/**
 * This device claims a pairing code shown on another device.
 *
 * The flow is two steps: [AccountViewModel.previewPairClaim] checks the
 * entered code and returns a verdict, then — only for a code that is not a
 * dead end and not already done — [AccountViewModel.confirmPairClaim]
 * commits it, with a seat choice when the preview requires one. Both
 * requests run behind the shared [rememberDataUseGate].
 */
@Composable
fun PairClaimScreen(viewModel: AccountViewModel) {
    // This runs before the gate check, so it is registered on every composition, including while
    // the overlay is showing.
    BackToHome(viewModel)

    // While the data-use gate shows its overlay, nothing else is rendered.
    val gate = rememberDataUseGate()
    // The code state is remembered before the early return below. A remember skipped by that
    // return would leave the composition, so the typed code would reset each time the overlay
    // appears.
    var code by remember { mutableStateOf("") }
    // The overlay is a nullable composable lambda. While it is set, it is drawn and the screen
    // returns before collecting or showing anything else.
    if (gate.overlay != null) { gate.overlay.invoke(); return }

    // The step is collected only past the gate check. Collection pauses while the lifecycle is
    // below STARTED.
    val step by viewModel.pairClaimFlow.collectAsStateWithLifecycle()

    // These are resolved once at the top: the first labels the input field, and the second stands
    // in for the device name when the preview has no platform.
    val codeFieldLabel = stringResource(R.string.account_pairClaim_codeFieldLabel)
    val thatDeviceFallback = stringResource(R.string.account_pairClaim_thatDeviceFallback)
    FvpnTopBar(
        stringResource(R.string.account_addDeviceWithCode),
        onUp = { viewModel.navigate(AccountDestination.Home) },
    ) { padding ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .testTag("account.pairclaim"),
        ) {
            // The column scrolls so that longer review content, such as a seat list, stays
            // reachable.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.account_pairClaim_intro))
                when (val current = step) {
                    // The intake form, also shown with an inline error after
                    // a failed step so the typed code stays for a re-submit.
                    is TwoStep.Editing, is TwoStep.Failed -> {
                        Text(
                            stringResource(R.string.account_twoStep_footer),
                            modifier = Modifier
                                .padding(bottom = 8.dp)
                                .testTag("account.pairclaim.footer"),
                        )
                        // Each edit is upper-cased before it is stored, so typing "ab12" keeps
                        // "AB12". That stored text is what both previewPairClaim and
                        // confirmPairClaim receive.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.uppercase() },
                            modifier = Modifier.testTag("account.pairclaim.input"),
                            label = { Text(codeFieldLabel) },
                            keyboardOptions = accountNumberKeyboard,
                        )
                        // Only a Failed step adds its entry headline under the field, tinted with
                        // the error colour.
                        if (current is TwoStep.Failed) {
                            Text(
                                current.entry.headline,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // The button stays enabled even for an empty code, and the preview request
                        // runs behind the gate.
                        Button(
                            onClick = { gate.request { viewModel.previewPairClaim(code) } },
                        ) { Text(stringResource(R.string.account_continue)) }
                    }
                    // While the check runs, only this text replaces the form, so the field cannot
                    // be edited.
                    TwoStep.PreviewLoading -> Text(stringResource(R.string.account_checking))
                    is TwoStep.PreviewReady -> {
                        val preview = current.preview
                        // The dead-end test comes first, so a preview that is both a dead end and
                        // already done shows the dead-end text. No button is offered there, and up
                        // or back is the way out.
                        if (preview.isDeadEnd) {
                            Text(stringResource(R.string.account_pairClaim_deadEnd))
                        } else if (preview.alreadyDone) {
                            // Nothing left to confirm: the only way on is Home.
                            Button(
                                onClick = { viewModel.navigate(AccountDestination.Home) },
                            ) { Text(stringResource(R.string.account_pairClaim_alreadyDone)) }
                        } else {
                            // The device review: removable or permanent link.
                            val deviceLabel = preview.devicePlatform ?: thatDeviceFallback
                            // The removable flag picks between two message strings, and both
                            // insert the same device label.
                            if (preview.removable) {
                                Text(
                                    stringResource(
                                        R.string.account_pairClaim_removable,
                                        deviceLabel,
                                    ),
                                )
                            } else {
                                Text(
                                    stringResource(
                                        R.string.account_pairClaim_permanent,
                                        deviceLabel,
                                    ),
                                )
                            }
                            // Keying on the preview resets the choice to null whenever a new
                            // preview arrives, so a seat picked for an earlier preview is not sent
                            // with a later one.
                            var chosenSeat by remember(preview) { mutableStateOf<String?>(null) }
                            // Without a required seat, no picker is shown and chosenSeat stays
                            // null, so confirm sends null.
                            if (preview.seatRequired) {
                                SeatPicker(
                                    candidates = preview.seatCandidates,
                                    selected = chosenSeat,
                                    onSelect = { chosenSeat = it },
                                )
                            }
                            // When a seat is required, confirming waits for a choice.
                            val canCommit = !preview.seatRequired || chosenSeat != null
                            // This is enabled only when canCommit holds. For example, a preview
                            // with seatRequired true and no pick leaves it disabled until onSelect
                            // sets a seat.
                            Button(
                                onClick = {
                                    gate.request {
                                        // The same screen-level code is resent at commit,
                                        // alongside the seat choice.
                                        viewModel.confirmPairClaim(code, chosenSeat)
                                    }
                                },
                                modifier = Modifier.testTag("account.pairclaim.confirm"),
                                enabled = canCommit,
                            ) { Text(stringResource(R.string.account_pairClaim_confirm)) }
                        }
                    }
                    // The committing text has no button, so nothing can be resubmitted mid-commit.
                    TwoStep.Committing -> Text(
                        stringResource(R.string.account_pairClaim_committing),
                    )
                    is TwoStep.Committed -> {
                        // After success the screen offers only the way back Home.
                        Text(stringResource(R.string.account_pairClaim_committed))
                        Button(
                            onClick = { viewModel.navigate(AccountDestination.Home) },
                        ) { Text(stringResource(R.string.account_done)) }
                    }
                    // This state shows an error text with no retry button; leaving is through the
                    // up action.
                    TwoStep.Unconfirmed -> Text(
                        stringResource(R.string.account_pairClaim_unconfirmed),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * This device shows a pairing code for another device to enter.
 *
 * When the mint state is idle on first composition, a code is minted
 * behind the data-use gate. While the code is shown and the account is not
 * yet linked, the screen polls for a claim every five seconds; once
 * [AccountUiState.linked] turns true it navigates Home.
 */
@Composable
fun PairMintScreen(viewModel: AccountViewModel) {
    // As on the claim screen, this runs before the gate check on every composition.
    BackToHome(viewModel)

    // While the data-use gate shows its overlay, nothing else is rendered.
    val gate = rememberDataUseGate()
    // No local state is remembered above this return, so nothing here is lost while the overlay
    // shows.
    if (gate.overlay != null) { gate.overlay.invoke(); return }

    // The mint state drives the displayed branch, and the ui state supplies the linked flag that
    // ends polling and triggers navigation.
    val mintState by viewModel.pairMint.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // This effect sits after the overlay return, so it runs again each time the screen comes back
    // from the overlay. The Idle check keeps a mint from being requested again once the state has
    // moved on, and a code that is already Ready is reused.
    LaunchedEffect(Unit) {
        // The effect reads pairMint.value directly, seeing the flow's value at launch rather than
        // the last collected one.
        if (viewModel.pairMint.value is PairMintState.Idle) gate.request { viewModel.mintPairingCode() }
    }
    // Poll for a claim while a code is shown and the account is not linked.
    LaunchedEffect(mintState) {
        // The effect restarts whenever mintState changes, and the loop re-reads linked before each
        // wait. Polls fire about 5 s, 10 s and 15 s after a code turns Ready, never right away.
        while (mintState is PairMintState.Ready && !uiState.linked) {
            delay(5_000L)
            viewModel.pollForClaim()
        }
    }
    // This is keyed on linked, so it fires on the change. Once linked is true, the poll loop also
    // stops at its next check.
    LaunchedEffect(uiState.linked) {
        if (uiState.linked) viewModel.navigate(AccountDestination.Home)
    }
    FvpnTopBar(
        stringResource(R.string.account_pairMint_title),
        onUp = { viewModel.navigate(AccountDestination.Home) },
    ) { padding ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .testTag("account.pairmint"),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Idle and Minting share one preparing text, because the mint effect moves Idle on
                // by itself.
                when (val state = mintState) {
                    PairMintState.Idle, PairMintState.Minting -> Text(
                        stringResource(R.string.account_pairMint_preparing),
                    )
                    is PairMintState.Ready -> {
                        Text(
                            stringResource(R.string.account_pairMint_instructions),
                            modifier = Modifier.padding(bottom = 16.dp),
                        )
                        // The code is set in a monospace display style, with a test tag so it can
                        // be read back in tests.
                        Text(
                            state.code,
                            modifier = Modifier.testTag("account.pairmint.code"),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.displayLarge,
                        )
                        Text(
                            stringResource(R.string.account_pairMint_privacyNote),
                            modifier = Modifier.padding(top = 16.dp),
                        )
                    }
                    is PairMintState.Failed -> {
                        Text(
                            state.entry.headline,
                            color = MaterialTheme.colorScheme.error,
                        )
                        // A retry goes back through the gate, just like the first mint.
                        Button(
                            onClick = { gate.request { viewModel.mintPairingCode() } },
                        ) { Text(stringResource(R.string.account_tryAgain)) }
                    }
                }
            }
        }
    }
}
