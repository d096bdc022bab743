package com.seldafen.app.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

// Shows the device name with an inline rename field; the edit state resets when the name changes.
@Composable
private fun NameRow(
    name: String,
    isTv: Boolean,
    renameEnabled: Boolean,
    onRename: (String) -> Unit,
) {
    val editing = remember(name) { mutableStateOf(false) }
    // Seeds the draft from the current name, so a new name discards any unsaved draft instead of
    // keeping stale text.
    val nameText = remember(name) { mutableStateOf(name) }
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp)
    ) {
        Text(
            text = stringResource(R.string.devices_detail_name),
            style = MaterialTheme.typography.labelMedium,
        )
        if (editing.value) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = nameText.value,
                    onValueChange = { nameText.value = it },
                    modifier = Modifier.testTag("devices.rename.input"),
                )
                // Save stays disabled while DevicesPresenter.isValidNickname rejects the draft, so
                // onRename only receives drafts it accepts. Closing the editor here also covers a
                // save that leaves name unchanged, when the keyed state would not reset.
                TextButton(
                    onClick = {
                        onRename(nameText.value)
                        editing.value = false
                    },
                    enabled = DevicesPresenter.isValidNickname(nameText.value),
                ) { Text(stringResource(R.string.devices_rename_save)) }
            }
        } else {
            Text(text = name)
            // TV devices never show the rename action, whatever renameEnabled says.
            if (!isTv && renameEnabled) {
                TextButton(
                    onClick = { editing.value = true },
                    modifier = Modifier.testTag("devices.rename.open"),
                ) {
                    Text(stringResource(R.string.devices_rename_action))
                }
            }
        }
    }
}
