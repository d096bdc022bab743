/*
 * Renders the account-linking flow as a Compose screen driven by the view model's linkFlow state.
 * The user types an account number, asks for a preview, then confirms. Each TwoStep value maps to
 * one UI branch. The typed number lives in local state and is passed to both previewLink and
 * confirmLink, so confirmation always uses the number that was previewed. Both network actions go
 * through the data-use gate, and the gate's overlay replaces the whole screen while it is shown.
 */
package com.seldafen.app.account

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.design.FvpnTopBar
import com.seldafen.app.edition.EditionCopy

/** Link account (preview form → preview surface). */
@Composable
fun LinkAccountScreen(viewModel: AccountViewModel) {
    BackToHome(viewModel)
    val gate = rememberDataUseGate()
    // Remembered before the early return below, so the typed number keeps its value while the gate
    // overlay is shown.
    var number by remember { mutableStateOf("") }
    // When the gate supplies an overlay, only that overlay is composed and the rest of the screen
    // is skipped for this pass.
    gate.overlay?.let { it(); return }
    val step by viewModel.linkFlow.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val numberLabel = stringResource(R.string.account_numberFieldLabel)
    FvpnTopBar(stringResource(R.string.account_signIn), { viewModel.navigate(AccountDestination.Home) }) { inner ->
        Surface(Modifier.fillMaxWidth().padding(inner).testTag("account.link")) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The branch is chosen only by the current step; stepping back to editing comes
                // from the view model, not from this screen.
                when (val s = step) {
                    // Editing and Failed share the same form, so after a failure the user can edit
                    // the number and retry; Failed also shows the error headline.
                    TwoStep.Editing, is TwoStep.Failed -> {
                        Text(stringResource(R.string.account_twoStep_footer), Modifier.padding(bottom = 8.dp).testTag("account.link.footer"))
                        OutlinedTextField(
                            number,
                            { number = it },
                            Modifier.testTag("account.link.input"),
                            label = { Text(numberLabel) },
                            keyboardOptions = accountNumberKeyboard,
                        )
                        (s as? TwoStep.Failed)?.let { Text(it.entry.headline, color = MaterialTheme.colorScheme.error) }
                        // The preview is handed to gate.request instead of being called directly,
                        // so it runs only when the gate lets it proceed.
                        Button(onClick = { gate.request { viewModel.previewLink(number) } }, modifier = Modifier.testTag("account.link.continue")) {
                            Text(stringResource(R.string.account_continue))
                        }
                    }
                    TwoStep.PreviewLoading -> Text(stringResource(R.string.account_checking))
                    is TwoStep.PreviewReady -> {
                        val pv = s.preview
                        // The order of the checks matters: a preview that is both a dead end and
                        // already done shows the dead-end branch.
                        when {
                            pv.isDeadEnd -> {
                                Text(stringResource(R.string.account_link_deadEnd))
                                // Remembered per context so the click handler is not rebuilt on
                                // every recomposition.
                                val openHelp = remember(context) { { openUrl(context, "https://app.example/help") } }
                                Button(onClick = openHelp) { Text(stringResource(R.string.account_link_contactSupport)) }
                            }
                            pv.alreadyDone -> {
                                Text(stringResource(R.string.account_link_alreadyDone))
                                Button(onClick = { viewModel.navigate(AccountDestination.Home) }) { Text(stringResource(R.string.account_done)) }
                            }
                            else -> {
                                // Only the last four digits of the target account are put into the
                                // message.
                                if (pv.removable) Text(stringResource(R.string.account_link_removable, pv.targetAccountLast4))
                                else Text(stringResource(R.string.account_link_permanent, pv.targetAccountLast4))
                                if (pv.duplicateSubscription) Text(stringResource(EditionCopy.linkDuplicateSubscription()))
                                // Keyed on the preview, so any earlier seat choice is cleared when
                                // a new preview arrives.
                                var seatId by remember(pv) { mutableStateOf<String?>(null) }
                                if (pv.seatRequired) SeatPicker(pv.seatCandidates, seatId, { seatId = it })
                                // With seatRequired true and seatId null, canConfirm is false;
                                // with seatRequired false, confirming is enabled even though
                                // seatId stays null.
                                val canConfirm = !pv.seatRequired || seatId != null
                                Button(
                                    onClick = { gate.request { viewModel.confirmLink(number, seatId) } },
                                    enabled = canConfirm,
                                    modifier = Modifier.testTag("account.link.confirm"),
                                ) { Text(stringResource(R.string.account_signIn)) }
                            }
                        }
                    }
                    TwoStep.Committing -> Text(stringResource(R.string.account_link_committing))
                    is TwoStep.Committed -> {
                        Text(stringResource(R.string.account_link_committed), Modifier.testTag("account.link.done"))
                        Button(onClick = { viewModel.navigate(AccountDestination.Home) }) { Text(stringResource(R.string.account_done)) }
                    }
                    // This state has no action button, so the top bar's back action is the only
                    // way to leave the screen.
                    TwoStep.Unconfirmed -> Text(stringResource(R.string.account_link_unconfirmed), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
