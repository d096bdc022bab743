/*
 * Shows a compact row that reports the state of a YourDevicesHint and, once the hint is not
 * FINDING, lets the user tap it to open a bottom sheet explaining how to set up their devices. The
 * row owns one remembered flag, showSheet, which the row's click sets and every sheet callback
 * clears, so the sheet is composed only while that flag is true. The sheet holds no state of its
 * own: it forwards button taps to the callbacks passed into YourDevicesHintRow, and its share-code
 * button appears only when sharingEnabled is true.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldafen.app.R

/**
 * The row chooses its text, spinner and clickability from the hint alone, so any value other than
 * FINDING and OFF is drawn with the "none" subtitle.
 */
@Composable
fun YourDevicesHintRow(
    hint: YourDevicesHint,
    sharingEnabled: Boolean,
    onOpenDevices: () -> Unit,
    onEnterShareCode: () -> Unit,
) {
    // Held with remember, not rememberSaveable, so an open sheet is not restored if this
    // composition is recreated.
    var showSheet by remember { mutableStateOf(false) }
    // The click modifier is attached only when the hint is not FINDING, so while searching the row
    // is inert and cannot open the sheet; sizeIn gives every state a minimum height of 56dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .sizeIn(minHeight = 56.dp)
            .then(if (hint != YourDevicesHint.FINDING) Modifier.clickable { showSheet = true } else Modifier)
            .testTag("mesh.yourDevices.row"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the remaining width, keeping the spinner pinned
            // to the row's end.
            Column(Modifier.weight(1f)) {
                if (hint == YourDevicesHint.FINDING) {
                    Text(
                        stringResource(R.string.mesh_yourDevices_finding),
                        style = MaterialTheme.typography.bodyLarge
                    )
                } else {
                    Text(
                        stringResource(R.string.mesh_yourDevices_title),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // OFF selects the "off" subtitle; every other non-FINDING value falls through
                    // to the "none" subtitle.
                    Text(
                        stringResource(
                            if (hint == YourDevicesHint.OFF) R.string.mesh_yourDevices_subtitleOff
                            else R.string.mesh_yourDevices_subtitleNone
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The spinner pairs with the finding text above; both appear only for FINDING.
            if (hint == YourDevicesHint.FINDING) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
    // Dismissal by swipe or scrim goes through onDismiss, which only clears the flag and calls
    // neither outer callback.
    if (showSheet) {
        // Both actions close the sheet before handing off.
        YourDevicesSheet(
            sharingEnabled,
            onOpenDevices = {
                showSheet = false
                onOpenDevices()
            },
            onEnterShareCode = {
                showSheet = false
                onEnterShareCode()
            },
            onDismiss = { showSheet = false }
        )
    }
}

/**
 * ModalBottomSheet is an experimental Material 3 API, which is why the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun YourDevicesSheet(
    sharingEnabled: Boolean,
    onOpenDevices: () -> Unit,
    onEnterShareCode: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet fully expanded rather than stopping at a
    // half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        Modifier.testTag("mesh.yourDevices.sheet"),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // verticalScroll keeps every action reachable when the text is taller than the sheet, for
        // example with large font scaling.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Marking the title as a heading lets screen readers jump straight to it.
            Text(
                stringResource(R.string.mesh_yourDevices_title),
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge
            )
            Text(stringResource(R.string.mesh_yourDevices_body))
            Text(
                stringResource(R.string.mesh_yourDevices_optionSetUp),
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                stringResource(R.string.mesh_yourDevices_optionSetUpBody),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The primary action is always shown, unlike the share-code button below it.
            Button(
                onOpenDevices,
                Modifier.testTag("mesh.yourDevices.openDevices")
            ) { Text(stringResource(R.string.mesh_yourDevices_openDevices)) }
            // When sharing is disabled the sheet offers only the open-devices action.
            if (sharingEnabled) {
                OutlinedButton(
                    onEnterShareCode,
                    Modifier.testTag("mesh.yourDevices.enterCode")
                ) { Text(stringResource(R.string.mesh_yourDevices_enterCode)) }
            }
        }
    }
}
