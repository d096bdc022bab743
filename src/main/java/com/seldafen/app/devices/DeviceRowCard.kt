/*
 * Renders one device as a card built from a DeviceRow: a title row, a platform line, a presence
 * line chosen from the row's honesty value, and optional warning notes. Every line is read
 * straight from the row, so the card holds no state and recomposes whenever the caller passes a
 * new row.
 */
package com.seldafen.app.devices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * One device of the list: its name, platform, the honesty line (connected here, last seen, or
 * never seen), and the notes for a refused remote exit and a pending mesh join.
 * Tapping opens the device only when [enableClick] is set.
 */
@Composable
fun DeviceRowCard(
    deviceRow: DeviceRow,
    enableClick: Boolean,
    onClick: () -> Unit,
) {
    // With enableClick false the clickable is disabled, so taps do nothing; the test tag embeds
    // devicePkHash so tests can find a particular device's row.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(enabled = enableClick, onClick = onClick)
            .testTag("devices.row.${deviceRow.devicePkHash}"),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(deviceRow.displayName, style = MaterialTheme.typography.titleMedium)
                if (deviceRow.isThisDevice) {
                    Text(
                        stringResource(R.string.devices_thisDevice),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Text(platformLabel(deviceRow.platform), style = MaterialTheme.typography.bodySmall)
            // REPORTED shows the LastSeen label of lastSeenDay, but a null day falls back to the
            // same never-connected text as UNKNOWN, so a reported device with no day looks never
            // seen.
            Text(
                when (deviceRow.honesty) {
                    DeviceHonesty.LOCALLY_CONNECTED -> stringResource(R.string.devices_list_connected)
                    DeviceHonesty.REPORTED ->
                        deviceRow.lastSeenDay?.let { LastSeen.label(it) }
                            ?: stringResource(R.string.devices_list_neverConnected)
                    DeviceHonesty.UNKNOWN -> stringResource(R.string.devices_list_neverConnected)
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // Copying exitStatus into a local lets the is-check narrow it to Refused, so rawCode
            // can be read and shown in the error colour.
            val exit = deviceRow.exitStatus
            if (exit is RemoteExitStatus.Refused) {
                Text(
                    stringResource(R.string.devices_list_exitRefused, exit.rawCode),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // A null mesh makes this comparison false, so no note appears; the state must equal
            // the exact string pending.
            if (deviceRow.mesh?.state == "pending") {
                Text(stringResource(R.string.devices_list_meshPending), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
