package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldafen.app.account.AccountNumber

/**
 * Card for removing a device. The removal advice is recomputed with the typed account number
 * once that number is valid; the account number is passed to [onRemove] on confirmation.
 */
@Composable
private fun RemoveDeviceSection(
    row: DeviceRow,
    all: List<DeviceRow>,
    state: DeviceRemoveState,
    onRemove: (String) -> Unit,
) {
    var showConfirm by remember { mutableStateOf(false) }
    var typedAccount by remember { mutableStateOf("") }
    val displayName = row.displayName
    val normalizedTyped = remember(typedAccount) { AccountNumber.normalize(typedAccount) }
    val accountComplete = remember(normalizedTyped) { AccountNumber.isValid(normalizedTyped) }
    val advice =
        remember(row, all, accountComplete) {
            // Keyed on validity rather than on the number itself, so advice is recomputed when the
            // typed number becomes valid or stops being valid, not on every keystroke. A partial
            // number is sent as "" and never reaches the presenter.
            DevicesPresenter.removalAdvice(row, all, if (accountComplete) normalizedTyped else "")
        }
    val canSubmit =
        remember(row, all) {
            // Does not depend on the typed account, so confirmation is allowed whenever the
            // presenter's advice for this row is anything but NO.
            DevicesPresenter.removalAdviceWithNumber(row, all) != RemovalAdvice.NO
        }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("device.detail.remove")
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Once removed, the card shows only the result and no controls.
            when (state) {
                DeviceRemoveState.REMOVED -> {
                    Text("This device has been removed.")
                }
                else -> {
                    Button(
                        modifier = Modifier.testTag("device.detail.remove.button"),
                        enabled = state != DeviceRemoveState.IN_FLIGHT,
                        onClick = { showConfirm = true },
                    ) {
                        Text("Remove Device ($displayName)")
                    }
                    // The account field appears only for ADVISABLE advice.
                    if (advice == RemovalAdvice.ADVISABLE) {
                        Text(
                            "An inactive device may be using your slot. Enter your account " +
                                "number to remove it.",
                        )
                        OutlinedTextField(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("device.detail.remove.accountfield"),
                            value = typedAccount,
                            onValueChange = { typedAccount = it },
                            label = { Text("Enter account number") },
                            singleLine = true,
                        )
                    }
                    if (advice == RemovalAdvice.ACTIVE_ONLY) {
                        Text("All devices are currently active; removal may disable this device.")
                    }
                    if (state == DeviceRemoveState.IN_FLIGHT) {
                        Text("Removing device...")
                    }
                    if (state == DeviceRemoveState.FAILED) {
                        Text("Failed to remove device.")
                    }
                }
            }
        }
        if (showConfirm) {
            // The confirm button is not disabled while a removal is running; only the button that
            // opens this dialog is.
            AlertDialog(
                onDismissRequest = { showConfirm = false },
                confirmButton = {
                    Button(
                        enabled = canSubmit,
                        onClick = {
                            showConfirm = false
                            onRemove(if (accountComplete) normalizedTyped else "")
                        },
                    ) {
                        Text("Remove")
                    }
                },
                dismissButton = {
                    Button(onClick = { showConfirm = false }) { Text("Cancel") }
                },
                title = { Text("Remove $displayName?") },
                text = {
                    Text("This device will be removed from your account. This cannot be undone.")
                },
            )
        }
    }
}
