/*
 * Stateless Compose cards for a TV mesh screen. The three public toggle cards all go through one
 * private builder, where the focusable card's click sends the inverse of the current value to the
 * caller. Each card's displayed state changes only when the caller recomposes it with an updated
 * value. The other cards show the device name and address, an optional pending line, and a
 * code-entry field that passes its submission straight to the caller.
 */
package com.seldafen.app.mesh.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.mesh.MeshAddressRows
import com.seldafen.app.mesh.MeshEnterCodeField
import com.seldafen.app.tv.TvFocusCard

@Composable
fun TvMeshExitCard(
    exitOn: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // Only the label, the state and the test tag differ between the public toggle cards, and the
    // tag keeps each card and its switch addressable in UI tests.
    TvMeshToggleCard(
        label = stringResource(R.string.mesh_tv_useAsExit),
        on = exitOn,
        onToggle = onToggle,
        testTag = "tv.mesh.exitSwitch",
    )
}

@Composable
fun TvMeshConnectCard(
    on: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    TvMeshToggleCard(
        label = stringResource(R.string.mesh_devices_connectMyDevices),
        on = on,
        onToggle = onToggle,
        testTag = "tv.mesh.connectSwitch",
    )
}

@Composable
fun TvMeshPublicNameCard(
    on: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    TvMeshToggleCard(
        label = stringResource(R.string.mesh_devices_publicName),
        on = on,
        onToggle = onToggle,
        testTag = "tv.mesh.publicNameSwitch",
    )
}

/**
 * The card does not flip its own state: pressing OK with on = false calls onToggle(true), and the
 * switch stays off until the caller passes on = true back in.
 */
@Composable
private fun TvMeshToggleCard(
    label: String,
    on: Boolean,
    onToggle: (Boolean) -> Unit,
    testTag: String,
) {
    // TvFocusCard's onClick is the single toggle for d-pad/OK; the Switch
    // only shows the state.
    TvFocusCard(
        onClick = { onToggle(!on) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
    ) {
        Row(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the label take the width the switch does not use, so the switch stays
            // at the row's end even when the label is long.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // Status indicator only: no own input, so the row's
            // TvFocusCard is the only interactive surface.
            Switch(
                checked = on,
                onCheckedChange = null,
                modifier = Modifier.testTag("$testTag.control"),
            )
        }
    }
}

@Composable
fun TvMeshNameCard(
    fullName: String,
    addr4: String,
) {
    // The column adds full width, side padding and the name card's tag around rows built by
    // MeshAddressRows, which gets copyable = false and the tv.mesh tag prefix.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .testTag("tv.mesh.nameCard"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MeshAddressRows(
            fullName = fullName,
            addr4 = addr4,
            copyable = false,
            testTagPrefix = "tv.mesh",
        )
    }
}

@Composable
fun TvMeshPendingLine(show: Boolean) {
    // When show is false nothing is emitted, so the line takes no space and its test tag is absent
    // from the tree.
    if (!show) return
    Text(
        text = stringResource(R.string.mesh_tv_pendingLine),
        modifier = Modifier
            .padding(vertical = 8.dp)
            .testTag("tv.mesh.pendingLine"),
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun TvMeshEnterCodeCard(
    onSubmit: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
            .testTag("tv.mesh.enterCode"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.mesh_sharing_enterCode),
            style = MaterialTheme.typography.titleMedium,
        )
        // The submit callback is passed through unchanged, and MeshEnterCodeField decides when it
        // fires and with what text.
        MeshEnterCodeField(onSubmit = onSubmit)
    }
}
