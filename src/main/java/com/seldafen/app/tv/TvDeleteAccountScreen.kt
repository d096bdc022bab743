/*
 * Drives the TV account-deletion flow by drawing whichever TwoStep state
 * AccountViewModel.deleteFlow holds. The user enters an account number, and Continue asks the view
 * model for a preview. The preview shows linked-device and subscription counts and asks the user
 * to retype the number. The retyped number must normalize to the same value before confirmDelete
 * can be requested. Both text inputs live in local remembered state, while every state change
 * comes from the view model.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.seldafen.app.account.AccountNumber
import com.seldafen.app.account.AccountViewModel
import com.seldafen.app.account.TwoStep
import com.seldafen.app.account.accountNumberKeyboard
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.edition.EditionCopy

/**
 * TV **Delete Account** screen. The two-step confirmation model —
 * preview of linked devices and subscriptions, then type-to-confirm —
 * lives in the shared [AccountViewModel] (`previewDelete` → `confirmDelete`).
 * This screen is a pure paint over [AccountViewModel.deleteFlow].
 */
@Composable
fun TvDeleteAccountScreen(
    viewModel: AccountViewModel,
    onDone: () -> Unit
) {
    val gate = rememberDataUseGate()
    // Kept across states because the PreviewReady branch normalizes it again to get the value it
    // compares against and sends.
    var accountNumber by remember { mutableStateOf("") }
    // The second, type-to-confirm entry, held apart from accountNumber so the two can be compared.
    var typed by remember { mutableStateOf("") }
    // When the gate supplies an overlay, only the overlay is drawn and composition stops here. The
    // state remembered above was created before this return, so it is still present.
    gate.overlay?.let { it(); return }
    // Collection is tied to the lifecycle, and reading value makes this composable recompose on
    // each new state.
    val flow = viewModel.deleteFlow.collectAsStateWithLifecycle().value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 24.dp)
            .testTag("tv.account.delete"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            stringResource(R.string.tv_account_delete),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.error
        )
        // Failed reuses the Editing form so the user can retry, and the field still shows the
        // earlier input.
        when (flow) {
            is TwoStep.Editing, is TwoStep.Failed -> {
                Text(
                    stringResource(R.string.tv_delete_prompt),
                    style = MaterialTheme.typography.bodyLarge
                )
                OutlinedTextField(
                    value = accountNumber,
                    onValueChange = { accountNumber = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("tv.account.delete.input"),
                    label = { Text(stringResource(R.string.tv_delete_account_number_label)) },
                    keyboardOptions = accountNumberKeyboard
                )
                (flow as? TwoStep.Failed)?.let { failed ->
                    Text(failed.entry.headline, color = MaterialTheme.colorScheme.error)
                }
                // The preview call goes through gate.request as a lambda instead of being invoked
                // directly.
                TvFocusCard({
                    gate.request { viewModel.previewDelete(accountNumber) }
                }, Modifier.testTag("tv.account.delete.continue")) {
                    Text(
                        stringResource(R.string.tv_delete_continue),
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
                    )
                }
            }
            // While the preview loads, only a status line is shown, so there is no input to change
            // mid-request.
            TwoStep.PreviewLoading -> Text(
                stringResource(R.string.devices_addresses_checking),
                style = MaterialTheme.typography.bodyLarge
            )
            is TwoStep.PreviewReady -> {
                val preview = flow.preview
                // This is recomputed from the first-step entry on each recomposition. It is both
                // the comparison target and the value passed to confirmDelete.
                val canonical = AccountNumber.normalize(accountNumber)
                Text(
                    stringResource(
                        R.string.tv_delete_preview_summary,
                        pluralStringResource(
                            R.plurals.tv_delete_devices_count,
                            preview.linkedDevices,
                            preview.linkedDevices
                        ),
                        pluralStringResource(
                            R.plurals.tv_delete_subscriptions_count,
                            preview.activeSubscriptions,
                            preview.activeSubscriptions
                        )
                    ),
                    style = MaterialTheme.typography.bodyLarge
                )
                // The subscription warning appears only for a positive count. With zero
                // subscriptions, only the summary is shown.
                if (preview.activeSubscriptions > 0) {
                    Text(
                        stringResource(EditionCopy.tvDeleteCannotCancelSubscription()),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Text(
                    stringResource(R.string.tv_delete_confirm_prompt),
                    style = MaterialTheme.typography.bodyLarge
                )
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("tv.account.delete.confirm.input"),
                    keyboardOptions = accountNumberKeyboard
                )
                // Only the normalized forms are compared, so the raw strings do not have to match.
                // If they differ, typedReady is false and the button below does nothing.
                val typedReady = AccountNumber.normalize(typed) == canonical
                TvFocusCard({
                    if (typedReady) {
                        // Both the canonical number and the raw typed text go to the view model,
                        // which performs the commit.
                        gate.request { viewModel.confirmDelete(canonical, typed) }
                    }
                }, Modifier.testTag("tv.account.delete.confirm")) {
                    // The card stays focusable whether or not the input matches. Only the label
                    // color shows readiness: error when the numbers match, onSurfaceVariant
                    // otherwise.
                    Text(
                        stringResource(R.string.tv_account_delete),
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                        color = if (typedReady) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // No controls are shown while committing, so a second confirm cannot be started from
            // this screen.
            TwoStep.Committing -> Text(
                stringResource(R.string.tv_delete_deleting),
                style = MaterialTheme.typography.bodyLarge
            )
            is TwoStep.Committed -> {
                Text(
                    stringResource(R.string.tv_delete_done_message),
                    modifier = Modifier.testTag("tv.account.delete.done")
                )
                // The caller's onDone is wired straight to the card, and it is the only exit this
                // screen offers.
                TvFocusCard(onDone, Modifier.testTag("tv.account.delete.doneButton")) {
                    Text(
                        stringResource(R.string.account_done),
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
                    )
                }
            }
            // The Unconfirmed state shows only an error message, with no input or button to
            // continue.
            TwoStep.Unconfirmed -> Text(
                stringResource(R.string.tv_delete_unconfirmed),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
