package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/** Device id row: a label, the id (grouped and copyable when it can be grouped) and a help line. */
@Composable
private fun DeviceIdRow(deviceId: String?, isTv: Boolean) {
    Column(
        modifier =
            Modifier
                .padding(vertical = kDetailRowVerticalDp.dp)
                .testTag("device.detail.id"),
    ) {
        Text(
            text = stringResource(R.string.devices_detail_id),
            style = MaterialTheme.typography.labelMedium,
        )
        // Null both when there is no id and when groupHex returns null for this id.
        val masked = deviceId?.let { DeviceDetails.groupHex(it) }
        when {
            // No id yet: show the "updating" text instead.
            deviceId == null ->
                Text(
                    text = stringResource(R.string.devices_detail_connection_updating),
                )

            // Checked after the null-id branch, because masked is also null when there is no id.
            // Here the id could not be grouped, so it is shown raw in monospace and cannot be
            // copied.
            masked == null ->
                Text(
                    text = deviceId,
                    fontFamily = FontFamily.Monospace,
                )

            else ->
                CopyableDetailRow(
                    masked,
                    deviceId,
                    isTv,
                    stringResource(R.string.devices_detail_id),
                    true,
                    true,
                )
        }
        // The help line shows in every branch, including while the id is still updating.
        Text(
            text = stringResource(R.string.devices_detail_idHelp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** A simple, read-only label row. */
@Composable
private fun DetailPlainRow(
    label: String,
    value: String,
) {
    Column(
        modifier =
            Modifier
                .padding(vertical = kDetailRowVerticalDp.dp),
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        Text(text = value)
    }
}

/**
 * Card holding the connection rows for the given state.
 */
@Composable
private fun ConnectionSection(
    state: ConnectionRowsState,
    isTv: Boolean,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        ConnectionSectionContent(state, isTv)
    }
}

/**
 * Vertical padding in dp, shared by every detail row so their spacing matches.
 */
private const val kDetailRowVerticalDp = 4
