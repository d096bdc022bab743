package com.seldafen.app.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

@Composable
private fun AddressesSection(
    state: DeviceAddressesState,
    isTv: Boolean,
    onCheckAgain: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("devices.addresses.card"),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.devices_detail_section_addresses),
                style = MaterialTheme.typography.titleMedium,
            )
            AddressRow(
                stringResource(R.string.devices_addresses_network),
                networkLabel(state.network),
                isTv,
            )
            // Overflow is fixed at 0, so every IPv4 address is listed and no "more" line ever
            // appears for this row.
            AddressListRow(
                label = stringResource(R.string.devices_addresses_localV4),
                values = state.localV4,
                overflow = 0,
                isTv = isTv,
            )
            // Only the shown subset is listed; the remaining count goes to the "more" line.
            AddressListRow(
                label = stringResource(R.string.devices_addresses_localV6),
                values = state.localV6Shown,
                overflow = state.localV6Overflow,
                isTv = isTv,
            )
            // Both public rows receive the same connected flag.
            PublicProbeRow(
                stringResource(R.string.devices_addresses_publicV4),
                state.publicV4,
                state.connected,
                isTv,
            )
            PublicProbeRow(
                stringResource(R.string.devices_addresses_publicV6),
                state.publicV6,
                state.connected,
                isTv,
            )
            Text(
                text = stringResource(R.string.devices_addresses_footer),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // With no timestamp, only the button is placed in this row.
                state.checkedAtEpochSeconds?.let { stamp ->
                    Text(
                        text = checkedAtLabel(stamp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while either the IPv4 or the IPv6 probe is in Checking state, so a new
                // check cannot be started until both have left that state.
                TextButton(
                    onClick = onCheckAgain,
                    enabled = !(state.publicV4 is PublicProbeState.Checking ||
                        state.publicV6 is PublicProbeState.Checking),
                    modifier = Modifier.testTag("devices.addresses.checkAgain"),
                ) {
                    Text(stringResource(R.string.devices_action_checkAgain))
                }
            }
        }
    }
}

@Composable
private fun AddressListRow(
    label: String,
    values: List<String>,
    overflow: Int,
    isTv: Boolean,
) {
    // An empty list renders one label/value row reading "none" instead of a bare label with
    // nothing under it.
    if (values.isEmpty()) {
        AddressRow(
            label,
            stringResource(R.string.devices_addresses_none),
            isTv,
        )
        return
    }
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        for (value in values) {
            CopyableDetailRow(value, value, isTv, label)
        }
        // A zero or negative overflow shows no "more" line.
        if (overflow > 0) {
            Text(
                text = stringResource(R.string.devices_addresses_more, overflow),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
