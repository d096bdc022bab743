package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.account.accountNumberKeyboard

// Passes the value on only while enabled, otherwise null.
private fun removeDeviceSectionCallback(onRename: (String?) -> Unit, value: String?, enabled: Boolean) {
    // The callback runs on every call. A disabled section reports null rather than skipping the
    // call.
    onRename(if (!enabled) null else value)
}

@Composable
private fun AccountNumberField(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .testTag("device.detail.remove.number"),
        label = { Text(stringResource(R.string.devices_detail_remove_numberLabel)) },
        keyboardOptions = accountNumberKeyboard,
    )
}

@Composable
private fun DeviceSection(
    name: String?,
    kind: String?,
    addedEpochSeconds: Long?,
    deviceId: String,
    isTv: Boolean,
    renameEnabled: Boolean,
    onRename: (String?) -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.devices_detail_section_device),
                style = MaterialTheme.typography.titleMedium,
            )
            // Without a name, the screen shows the list-unavailable note instead. The added date
            // is dropped in that case, while kind still shows when known.
            if (name != null) {
                NameRow(name, isTv, renameEnabled, onRename)
                kind?.let {
                    DetailPlainRow(stringResource(R.string.devices_detail_kind), it)
                }
                // A null timestamp leaves out the row instead of showing an empty date.
                addedEpochSeconds?.let {
                    DetailPlainRow(
                        stringResource(R.string.devices_detail_added),
                        formatAddedDate(it),
                    )
                }
            } else {
                Text(
                    text = stringResource(R.string.devices_detail_listUnavailable),
                    style = MaterialTheme.typography.bodySmall,
                )
                kind?.let {
                    DetailPlainRow(stringResource(R.string.devices_detail_kind), it)
                }
            }
            // The ID row sits outside both branches, so it always shows, even when the list is
            // unavailable.
            DeviceIdRow(deviceId, isTv)
        }
    }
}
