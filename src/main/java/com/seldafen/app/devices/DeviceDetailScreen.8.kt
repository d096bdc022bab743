package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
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
 * Only the Rows state carries values; NotConnected and Updating render a single status line
 * instead
 */
@Composable
private fun ConnectionSection(state: ConnectionRowsState, isTv: Boolean) {
    Card {
        Column(Modifier.padding(12.dp)) {
            Text(
                stringResource(R.string.devices_detail_section_connection),
                style = MaterialTheme.typography.titleMedium,
            )
            when (state) {
                ConnectionRowsState.NotConnected -> Text(
                    stringResource(R.string.devices_detail_connection_notConnected),
                    modifier = Modifier.testTag("device.detail.notConnected"),
                )
                ConnectionRowsState.Updating -> Text(
                    stringResource(R.string.devices_detail_connection_updating),
                )
                is ConnectionRowsState.Rows -> {
                    TunnelRow(
                        stringResource(R.string.devices_addresses_tunnelV4),
                        state.tunnelV4,
                        isTv,
                        "device.detail.tunnelV4",
                    )
                    TunnelRow(
                        stringResource(R.string.devices_addresses_tunnelV6),
                        state.tunnelV6,
                        isTv,
                        "device.detail.tunnelV6",
                    )
                    // Rows state always renders both tunnel rows and the session key row, even
                    // when a value is None
                    SessionKeyRow(state.sessionKey, isTv)
                }
            }
            // Footer sits outside the when, so it shows in every state, NotConnected included
            Text(
                stringResource(R.string.devices_detail_connection_footer),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun TunnelRow(label: String, value: DetailRowValue, isTv: Boolean, testTag: String) {
    // Test tag is on the whole column so tests reach both label and value
    Column(Modifier.padding(vertical = 4.dp).testTag(testTag)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        when (value) {
            // Missing tunnel address reads as none, unlike a missing session key
            DetailRowValue.None -> Text(stringResource(R.string.devices_addresses_none))
            is DetailRowValue.Present -> CopyableDetailRow(
                value = value.value,
                copyValue = value.value,
                isTv = isTv,
                label = label,
            )
        }
    }
}

@Composable
private fun SessionKeyRow(value: DetailRowValue, isTv: Boolean) {
    // Same label heads the row and is passed to the copy row
    val label = stringResource(R.string.devices_detail_sessionKey)
    Column(Modifier.padding(vertical = 4.dp).testTag("device.detail.sessionKey")) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        when (value) {
            // No session key yet: shown as still updating
            DetailRowValue.None -> Text(stringResource(R.string.devices_detail_connection_updating))
            is DetailRowValue.Present -> CopyableDetailRow(
                value = value.value,
                copyValue = value.value,
                isTv = isTv,
                label = label,
                wrap = true,
                compact = true,
            )
        }
    }
}
