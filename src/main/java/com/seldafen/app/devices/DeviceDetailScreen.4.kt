package com.seldafen.app.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * Content of the remove-device card: the removal progress, the confirmation step, the removal
 * advice and the account-number entry.
 */
@Composable
internal fun RemoveDeviceSectionContent(
    state: DeviceRemoveState,
    deviceName: String,
    advice: RemovalAdvice,
    seatsExhausted: Boolean,
    onRemove: (accountNumber: String?) -> Unit,
    numberToSend: String,
    canConfirm: Boolean,
    confirmShownState: MutableState<Boolean>,
    accountNumberState: MutableState<String>,
) {
    // Reads and writes go to the caller's state, so the confirm step and the typed number stay put
    // across recomposition.
    var confirmShown by confirmShownState
    var accountNumber by accountNumberState
    Column(modifier = Modifier.padding(12.dp)) {
        when {
            // Done and Removing come before confirmShown, so they replace the confirm step even
            // while confirmShown is still true.
            state is DeviceRemoveState.Done ->
                Text(
                    stringResource(R.string.devices_detail_remove_done),
                    modifier = Modifier.testTag("device.detail.remove.done"),
                )
            state == DeviceRemoveState.Removing ->
                Text(stringResource(R.string.devices_detail_remove_working))
            confirmShown -> {
                Text(
                    stringResource(R.string.devices_detail_remove_confirmBody, deviceName),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel only hides the confirm step; the typed account number is kept.
                    TextButton(onClick = { confirmShown = false }) {
                        Text(stringResource(R.string.devices_detail_remove_cancel))
                    }
                    // Without canConfirm the removal still goes ahead, but with a null number
                    // instead of the typed one.
                    TextButton(
                        onClick = { onRemove(numberToSend.takeIf { canConfirm }) },
                        modifier = Modifier.testTag("device.detail.remove.confirm"),
                    ) { Text(stringResource(R.string.devices_detail_remove_confirm)) }
                }
            }
            else -> {
                // With NO advice the button is disabled, but the advice note below is still shown.
                val confirmEnabled = advice != RemovalAdvice.NO
                TextButton(
                    onClick = { confirmShown = true },
                    modifier = Modifier.testTag("device.detail.remove.start"),
                    enabled = confirmEnabled,
                ) { Text(stringResource(R.string.devices_detail_remove_button)) }
                // The advice note adjusts the copy and, when a number could help, offers the
                // optional account-number field.
                val note = DevicesPresenter.removalNote(advice, seatsExhausted)
                when (note) {
                    RemovalNote.NONE -> Unit
                    RemovalNote.UNKNOWN_ADVICE ->
                        Text(
                            stringResource(R.string.devices_removeCopy_adviceUnavailable),
                            modifier = Modifier.padding(top = 4.dp)
                                .testTag("device.detail.remove.adviceUnavailable"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    RemovalNote.NUMBER_COULD_HELP,
                    RemovalNote.SENIORITY_WITH_NUMBER,
                    -> {
                        // Both notes share the notAdvised test tag; only the text differs.
                        Text(
                            stringResource(
                                if (note == RemovalNote.NUMBER_COULD_HELP) {
                                    R.string.devices_removeCopy_seatLimitSeniority
                                } else {
                                    R.string.devices_removeCopy_seniorityWithNumber
                                }
                            ),
                            modifier = Modifier.padding(top = 4.dp)
                                .testTag("device.detail.remove.notAdvised"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Offers the account-number field up front unless the refusal block
                        // below already asks for it.
                        val needsNumber =
                            state is DeviceRemoveState.Refused &&
                                (state as DeviceRemoveState.Refused).needsAccountNumber
                        // The refusal block below shows its own field when the refusal asks for a
                        // number; this check keeps the same accountNumber state from being shown
                        // in two fields at once.
                        if (note == RemovalNote.NUMBER_COULD_HELP && !needsNumber) {
                            AccountNumberField(
                                accountNumber,
                                onValueChange = { accountNumber = it },
                            )
                        }
                    }
                }
            }
        }
        // Sits outside the when, so a refusal message also shows under the start button or the
        // confirm step, not in place of them.
        if (state is DeviceRemoveState.Refused) {
            Text(
                state.message,
                modifier = Modifier.padding(top = 8.dp)
                    .testTag("device.detail.remove.refused"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            if (state.needsAccountNumber) {
                AccountNumberField(accountNumber, onValueChange = { accountNumber = it })
                // This retry always passes numberToSend, and it can only be pressed when
                // canConfirm is true.
                TextButton(
                    onClick = { onRemove(numberToSend) },
                    modifier = Modifier.testTag("device.detail.remove.withNumber"),
                    enabled = canConfirm,
                ) { Text(stringResource(R.string.devices_removeNumber_retry)) }
            }
        }
    }
}
