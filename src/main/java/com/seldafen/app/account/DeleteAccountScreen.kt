/*
 * Draws the account-deletion screen with one branch for each TwoStep state in the view model's
 * deleteFlow. The two typed texts are kept in local remembered state. The first entry is sent to
 * previewDelete, and its normalized form is compared with the second entry to enable the Delete
 * button. Preview and confirm requests go through the data-use gate, but navigation to Home calls
 * the view model directly.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.design.FvpnTopBar
import com.seldafen.app.edition.EditionCopy

/**
 * Two-step account deletion:
 *
 *  1. The user types the account number and requests a preview.
 *  2. The preview shows the linked-device / active-subscription counts. The
 *     user then types the number again to confirm and presses Delete.
 *
 * Both requests go through the data-use gate; while its overlay is showing,
 * only the overlay is drawn. An unconfirmed outcome is shown in the error color.
 */
@Composable
fun DeleteAccountScreen(viewModel: AccountViewModel) {
    // Called before the gate check, so it runs on every composition, including while the overlay
    // is showing.
    BackToHome(viewModel)
    val gate = rememberDataUseGate()
    val rawNumber by viewModel.rawAccountNumber.collectAsStateWithLifecycle()
    // Declared above every branch so the first entry survives the move from Editing to
    // PreviewReady. It is needed there to build normalizedTyped. Plain remember does not keep it
    // across activity recreation.
    var typedNumber by remember { mutableStateOf("") }
    var confirmText by remember { mutableStateOf("") }

    // The remembered texts sit before this early return, so they keep what the user typed while
    // the overlay replaces the screen.
    gate.overlay?.let { overlay ->
        overlay()
        return
    }

    // Collected only after the gate check, so it is read only when no overlay is showing.
    val deleteFlow by viewModel.deleteFlow.collectAsStateWithLifecycle()
    val accountNumberLabel = stringResource(R.string.account_numberFieldLabel)

    // The up action goes to Home in every flow state, including Unconfirmed, which has no button
    // of its own.
    FvpnTopBar(title = stringResource(R.string.account_deleteAccount), onUp = { viewModel.navigate(AccountDestination.Home) }) { inner ->
        Surface(modifier = Modifier.fillMaxWidth().padding(inner).testTag("account.delete")) {
            Column(modifier = Modifier.padding(16.dp)) {
                when (val flow = deleteFlow) {
                    // Failed reuses the editing form and keeps typedNumber, so the user can
                    // correct the number and request the preview again.
                    TwoStep.Editing, is TwoStep.Failed -> {
                        Text(stringResource(R.string.account_delete_typeToPreview))
                        OutlinedTextField(
                            value = typedNumber,
                            onValueChange = { typedNumber = it },
                            modifier = Modifier.testTag("account.delete.input"),
                            label = { Text(accountNumberLabel) },
                            keyboardOptions = accountNumberKeyboard,
                        )
                        if (flow is TwoStep.Failed) {
                            // The failure's headline is shown under the field it refers to.
                            Text(flow.entry.headline, color = MaterialTheme.colorScheme.error)
                        }
                        // The raw typed text is passed unchanged; normalizing is left to
                        // previewDelete.
                        Button(onClick = { gate.request { viewModel.previewDelete(typedNumber) } }) {
                            Text(stringResource(R.string.account_continue))
                        }
                    }
                    TwoStep.PreviewLoading -> {
                        Text(stringResource(R.string.account_checking))
                    }
                    is TwoStep.PreviewReady -> {
                        val preview = flow.preview
                        // Worked out on each recomposition of this branch. It is used both for the
                        // enable check and as the first argument to confirmDelete.
                        val normalizedTyped = AccountNumber.normalize(typedNumber)
                        // One sentence with the pluralized device and subscription counts.
                        Text(
                            stringResource(
                                R.string.account_delete_previewSentence,
                                pluralStringResource(R.plurals.account_delete_unlinkDevices, preview.linkedDevices, preview.linkedDevices),
                                pluralStringResource(R.plurals.account_delete_endSubscriptions, preview.activeSubscriptions, preview.activeSubscriptions),
                            ),
                        )
                        // With zero active subscriptions, the warning is left out and only the
                        // count sentence remains.
                        if (preview.activeSubscriptions > 0) {
                            Text(stringResource(EditionCopy.deleteActiveSubscriptionsWarning()), color = MaterialTheme.colorScheme.error)
                        }
                        // The re-entry token: type the number again to confirm.
                        Text(stringResource(R.string.account_delete_typeAgain))
                        OutlinedTextField(
                            value = confirmText,
                            onValueChange = { confirmText = it },
                            modifier = Modifier.testTag("account.delete.confirm.input"),
                            keyboardOptions = accountNumberKeyboard,
                        )
                        // For example, if the first entry and the confirmation normalize to the
                        // same value, the button is enabled. Any difference after normalizing
                        // keeps it disabled.
                        Button(
                            onClick = { gate.request { viewModel.confirmDelete(normalizedTyped, confirmText) } },
                            enabled = AccountNumber.normalize(confirmText) == normalizedTyped,
                            modifier = Modifier.testTag("account.delete.confirm"),
                        ) {
                            Text(stringResource(R.string.account_deleteAccount))
                        }
                    }
                    // Only text is shown here, so no further request can be started while deletion
                    // is in progress.
                    TwoStep.Committing -> {
                        Text(stringResource(R.string.account_delete_committing))
                    }
                    is TwoStep.Committed -> {
                        Text(stringResource(R.string.account_delete_committed), modifier = Modifier.testTag("account.delete.done"))
                        // Leaving is explicit here; the screen does not move to Home on its own
                        // after a commit.
                        Button(onClick = { viewModel.navigate(AccountDestination.Home) }) { Text(stringResource(R.string.account_done)) }
                    }
                    // Only a message is shown, with no button; the top bar's up action is the way
                    // back to Home.
                    TwoStep.Unconfirmed -> {
                        // Localized message in the error color.
                        Text(stringResource(R.string.account_delete_unconfirmed), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
