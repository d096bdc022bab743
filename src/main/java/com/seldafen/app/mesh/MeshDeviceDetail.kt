/*
 * Wraps the enable-exit dialog's turn-on, cancel and title labels as Text composables that read
 * their words from string resources.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

@Composable
fun RowScope.turnOnText() = Text(text = stringResource(id = R.string.mesh_enableExit_turnOn))

@Composable
fun RowScope.cancelText() = Text(text = stringResource(id = R.string.mesh_enableExit_cancel))

/**
 * Has no RowScope receiver, so it can be composed outside a row.
 */
@Composable
fun enableExitTitleText() = Text(text = stringResource(id = R.string.mesh_enableExit_title))

@Composable
internal fun MeshEnableExitDialog(
    isLaptop: Boolean,
    onConfirm: (keepAwake: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The checkbox defaults to on and is shown and read only when isLaptop is true. remember keeps
    // the value only while the dialog stays composed, so reopening the dialog resets it to true.
    val checked = remember { mutableStateOf(true) }
    // Back press or a tap outside calls onDismiss only. onConfirm is never invoked on that path.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("mesh.enableExit.dialog"),
        title = { Text(stringResource(R.string.mesh_enableExit_title)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.mesh_enableExit_body))
                if (isLaptop) {
                    Text(
                        text = stringResource(R.string.mesh_enableExit_laptopSuffix),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // The whole row is toggleable, so a tap on the label flips the state too.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .toggleable(
                                    value = checked.value,
                                    role = Role.Checkbox,
                                    onValueChange = { checked.value = it },
                                ).testTag("mesh.enableExit.keepAwake"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null so the Checkbox only draws the state. The Row's
                        // toggleable handles the tap and carries the checkbox semantics, so the
                        // Checkbox does not toggle a second time or expose its own node.
                        Checkbox(checked = checked.value, onCheckedChange = null)
                        Text(stringResource(R.string.mesh_enableExit_keepAwake))
                    }
                }
            }
        },
        confirmButton = {
            // Keep-awake only applies to laptops.
            TextButton(
                onClick = { onConfirm(isLaptop && checked.value) },
                modifier = Modifier.testTag("mesh.enableExit.turnOn"),
            ) {
                Text(stringResource(R.string.mesh_enableExit_turnOn))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.mesh_enableExit_cancel))
            }
        },
    )
}

/**
 * Read-only device details block.
 *
 * Shows: the member's address rows, peer status text, exit-node state, and (when
 * [sharingVisible]) a button with the count of people with access.
 */
@Composable
internal fun MeshDeviceDetailBlock(
    member: MeshMember,
    meshId: String,
    peopleWithAccessCount: Int,
    sharingVisible: Boolean,
    onOpenSharing: () -> Unit,
    // Whether the address rows allow copying.
    copyable: Boolean = true,
) {
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("mesh.deviceDetail.${member.memberId}"),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            MeshAddressRows(
                member.fullName(meshId),
                member.addr4,
                copyable,
                testTagPrefix = "mesh.deviceDetail",
            )

            // This device never gets a status line. A peer whose status text is empty gets no
            // status line either.
            val statusText = if (member.isThisDevice) "" else peerStatusText(member)
            if (statusText.isNotEmpty()) {
                Text(
                    text = statusText,
                    modifier = Modifier.padding(top = 8.dp).testTag("mesh.deviceDetail.status"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The exit state always shows for this device, whether on or off. For other members it
            // shows only when exit is on.
            if (member.isThisDevice || member.exitOn) {
                val exitText =
                    if (member.exitOn) {
                        stringResource(R.string.mesh_deviceDetail_exitOn)
                    } else {
                        stringResource(R.string.mesh_deviceDetail_exitOff)
                    }
                Text(
                    text = exitText,
                    modifier = Modifier.padding(top = 8.dp).testTag("mesh.deviceDetail.exitState"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Nothing here depends on peopleWithAccessCount. When sharingVisible is false the
            // count is ignored.
            if (sharingVisible) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .testTag("mesh.deviceDetail.peopleWithAccess"),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onOpenSharing) {
                        Text(
                            text =
                                stringResource(
                                    R.string.mesh_deviceDetail_peopleWithAccess,
                                    peopleWithAccessCount,
                                ),
                        )
                    }
                }
            }
        }
    }
}
