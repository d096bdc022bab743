/*
 * Supplies localized labels for device-list actions as Text composables. The RowScope receiver
 * means each one can only be called inside a row, such as a button's content.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

@Composable
fun RowScope.shareWithPersonText() = Text(text = stringResource(id = R.string.mesh_deviceDetail_shareWithPerson))

@Composable
fun RowScope.seePlansText() = Text(text = stringResource(id = R.string.mesh_share_seePlans))

@Composable
fun RowScope.removePendingText() = Text(text = stringResource(id = R.string.mesh_pending_remove))

@Composable
fun RowScope.allowPendingText() = Text(text = stringResource(id = R.string.mesh_pending_allow))

@Composable
fun RowScope.removeFromMyListText() = Text(text = stringResource(id = R.string.mesh_devices_removeFromMyList))

/**
 * The "this device" block: the "Connect my devices" switch and its hints, the "Use as exit" switch
 * with its states, the self-share button and, while the mesh is on, the address rows and the
 * "public name" switch.
 *
 * States:
 *  - `!meshOn` → the "needs an account" hint,
 *  - `isPendingApproval` → only the "waiting for approval" hint,
 *  - otherwise a sync hint unless [syncState] is SYNCED,
 *  - the exit switch only with mesh on, exit-capable and not pending approval.
 */
@Composable
fun MeshThisDeviceBlock(
    self: MeshMember?,
    meshOn: Boolean,
    isPendingApproval: Boolean,
    syncState: SyncState = SyncState.SYNCED,
    fullName: String?,
    exitCapable: Boolean,
    onMeshToggle: (Boolean) -> Unit,
    onExitToggle: (Boolean) -> Unit,
    onPublicNameToggle: (Boolean) -> Unit,
    onRequestEnableExit: () -> Unit,
    // Self-share affordance; off / no-op by default.
    sharingEnabled: Boolean = false,
    onShareSelf: () -> Unit = {},
    // Whether the address rows can be copied.
    copyable: Boolean = true,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("mesh.thisDevice"),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.mesh_devices_thisDevice),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.padding(top = 4.dp))

            SwitchRow(
                label = stringResource(R.string.mesh_devices_connectMyDevices),
                checked = meshOn,
                onToggle = onMeshToggle,
                testTag = "mesh.thisDevice.meshSwitch",
            )
            // The order matters. Mesh off wins over everything, and pending approval hides the
            // sync hint. So at most one of these three hints is ever shown.
            if (!meshOn) {
                // Mesh is off: explain that it needs an account.
                Text(
                    text = stringResource(R.string.mesh_devices_connectMyDevices_needsAccount),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else if (isPendingApproval) {
                // Waiting for approval: only the pending hint.
                Text(
                    text = stringResource(R.string.mesh_devices_pendingHint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("mesh.thisDevice.pendingHint"),
                )
            } else if (syncState != SyncState.SYNCED) {
                // Not synced yet: say why (unreachable, stale or still connecting). SYNCED shows nothing.
                Text(
                    text = when (syncState) {
                        SyncState.UNREACHABLE -> stringResource(R.string.mesh_devices_unreachable)
                        // STALE is worded as reconnecting. Every other non-SYNCED state falls to
                        // the connecting text. SYNCED never reaches this when, because of the
                        // guard above.
                        SyncState.STALE -> stringResource(R.string.connect_state_reconnecting)
                        else -> stringResource(R.string.connect_state_connecting)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("mesh.thisDevice.syncing"),
                )
            }

            // The exit switch is hidden while approval is pending, even on an exit-capable device.
            if (meshOn && exitCapable && !isPendingApproval) {
                // Paused needs both exitOn and a reason. A reason with the exit off shows neither
                // the paused text nor the a11y suffix.
                val exitPaused = self != null && self.exitOn && self.exitPausedReasonId != null
                // checked comes only from self, never from local state. After a tap that requests
                // enabling, the switch stays off until self.exitOn turns true. A null self always
                // shows it off.
                SwitchRow(
                    label = stringResource(R.string.mesh_devices_useAsExit),
                    checked = self?.exitOn == true,
                    onToggle = { on ->
                        // Enabling is requested via onRequestEnableExit; disabling goes straight to onExitToggle.
                        if (on) onRequestEnableExit() else onExitToggle(false)
                    },
                    testTag = "mesh.thisDevice.exitSwitch",
                    // Accessibility hint while the exit is on but paused.
                    descriptionSuffix = if (exitPaused)
                        stringResource(R.string.mesh_devices_exitPaused_a11ySuffix)
                    else
                        "",
                )
                if (exitPaused) {
                    // Exit is on but paused: show it in the error colour.
                    Text(
                        text = stringResource(R.string.mesh_devices_exitPaused),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("mesh.thisDevice.exitPaused"),
                    )
                } else if (self != null && self.exitOn) {
                    Text(
                        text = if (self.usingNow == 0) {
                            stringResource(R.string.mesh_devices_exitOn_nobody)
                        } else {
                            // The count is passed twice: once to pick the plural form and once as
                            // the format argument.
                            pluralStringResource(
                                R.plurals.mesh_devices_exitOn_count,
                                self.usingNow,
                                self.usingNow,
                            )
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The self-share button depends only on sharing, mesh and self.exitOn. It ignores
            // exitCapable and the pending state.
            if (showSelfShare(sharingEnabled, meshOn, self)) {
                TextButton(
                    onClick = onShareSelf,
                    modifier = Modifier.testTag("devices.self.share"),
                ) { shareWithPersonText() }
            }

            // A null fullName hides both the address rows and the public-name switch. A null self
            // still shows the rows, with an empty addr4.
            if (meshOn && fullName != null) {
                // Address rows are shown while the mesh is on, whatever the exit state.
                MeshAddressRows(
                    fullName = fullName,
                    addr4 = self?.addr4 ?: "",
                    copyable = copyable,
                    testTagPrefix = "mesh.thisDevice",
                )
                // The switch keeps a local copy so it flips at once on tap, before any new member
                // data arrives. Keying remember on self?.publicName throws the local value away
                // whenever the member's value changes. If that value never changes, the tapped
                // value stays on screen. A null self starts the switch off.
                val publicNameState = remember(self?.publicName) {
                    mutableStateOf(self?.publicName ?: false)
                }
                SwitchRow(
                    label = stringResource(R.string.mesh_devices_publicName),
                    checked = publicNameState.value,
                    onToggle = { on ->
                        publicNameState.value = on
                        onPublicNameToggle(on)
                    },
                    testTag = "mesh.thisDevice.publicNameSwitch",
                )
            }
        }
    }
}

/** Whether the self-share button is shown: sharing enabled, mesh on and this device is an exit. */
fun showSelfShare(sharingEnabled: Boolean, meshOn: Boolean, self: MeshMember?): Boolean =
    sharingEnabled && meshOn && self != null && self.exitOn

/**
 * Card shown when relaying was refused because the data cap was reached, with an optional
 * button to the plans when [onOpenPaywall] is given.
 */
@Composable
fun MeshRelayRefusedCard(onOpenPaywall: (() -> Unit)?) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("mesh.relayRefused"),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.reason_cp_data_cap_reached_title),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = stringResource(R.string.reason_cp_data_cap_reached_headline),
                style = MaterialTheme.typography.bodySmall,
            )
            // Without a paywall callback the card has only the title and headline and offers no
            // action.
            if (onOpenPaywall != null) {
                TextButton(
                    onClick = onOpenPaywall,
                    modifier = Modifier.testTag("mesh.relayRefused.plans"),
                ) { seePlansText() }
            }
        }
    }
}

/**
 * A full-width row with a label and a switch; the whole row toggles.
 *
 * The row carries the click (`toggleable` with `Role.Switch`) and a content description of
 * label, on/off state and [descriptionSuffix]. The inner Switch is display only
 * (`onCheckedChange = null`); it is tagged `<testTag>.control`.
 */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    testTag: String,
    // Appended to the row's content description only. Empty by default.
    descriptionSuffix: String = "",
) {
    // The on/off word comes from resources, so the spoken state follows the device language.
    val stateDescription = stringResource(if (checked) R.string.mesh_common_on else R.string.mesh_common_off)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onToggle)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                // The suffix is appended with no separator, so a non-empty suffix must bring its
                // own leading punctuation or space. With an empty suffix the description is just
                // "label, state".
                contentDescription = "$label, $stateDescription$descriptionSuffix"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
        )
        // With a null callback the Switch adds no click handling of its own. The row's toggleable
        // stays the single tap and accessibility target. Giving a callback here would make the
        // Switch a second clickable node inside the row.
        Switch(
            checked = checked,
            // Display only: the row owns the click.
            onCheckedChange = null,
            modifier = Modifier.testTag("$testTag.control"),
        )
    }
}

/** One banner per device waiting for approval, with Remove and Allow buttons. */
@Composable
fun MeshPendingBanner(
    pending: List<PendingMember>,
    onAllow: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Each banner and its buttons are tagged by memberId. The tags are unique only if the
    // memberIds in the list are unique.
    pending.forEach { req ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .testTag("mesh.pending.${req.memberId}"),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = stringResource(R.string.mesh_pending_title),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = stringResource(R.string.mesh_pending_body, req.name),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Both buttons sit at the end of the row, so Allow, placed second, is the
                    // rightmost.
                    TextButton(
                        onClick = { onRemove(req.memberId) },
                        modifier = Modifier.testTag("mesh.pending.${req.memberId}.remove"),
                    ) { Text(stringResource(R.string.mesh_pending_remove)) }
                    TextButton(
                        onClick = { onAllow(req.memberId) },
                        modifier = Modifier.testTag("mesh.pending.${req.memberId}.allow"),
                    ) { Text(stringResource(R.string.mesh_pending_allow)) }
                }
            }
        }
    }
}

/**
 * The "My devices" list: a header, then one row per device other than this one.
 * Nothing is shown when there are no other devices.
 */
@Composable
fun MeshMyDevicesSection(
    members: List<MeshMember>,
    onTapDevice: (MeshMember) -> Unit,
    meshId: String = "",
    // false makes the rows non-clickable.
    clickable: Boolean = true,
) {
    // This device is excluded here. The header and the rows only ever see the other members.
    val others = members.filterNot { it.isThisDevice }
    // Returning before the remember below means nowSeconds is captured when the list first becomes
    // non-empty, not when the section first appears.
    if (others.isEmpty()) return
    // Captured once so the "new" badge stays stable across recompositions.
    val nowSeconds = remember { System.currentTimeMillis() / 1000 }
    // The header gets the filtered list, so the offline check never sees this device's own entry.
    MeshMyDevicesHeader(others)
    others.forEach { member -> MeshMyDeviceRow(member, onTapDevice, meshId, nowSeconds, clickable) }
}

/** Header of the "My devices" list, plus a hint when this device is offline according to [others]. */
@Composable
fun MeshMyDevicesHeader(others: List<MeshMember> = emptyList()) {
    Text(
        text = stringResource(R.string.mesh_devices_myDevices),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
    if (others.thisDeviceOffline()) {
        Text(
            text = stringResource(R.string.mesh_peer_selfOffline),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .padding(bottom = 4.dp)
                .testTag("mesh.myDevices.selfOffline"),
        )
    }
}

/**
 * One row of the "My devices" list: glyph, name, address and status line, "new" badge and
 * exit marker. With [clickable] false the row is a plain Surface without a click.
 */
@Composable
fun MeshMyDeviceRow(
    m: MeshMember,
    onTapDevice: (MeshMember) -> Unit,
    meshId: String,
    nowSeconds: Long,
    clickable: Boolean = true,
) {
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp)
        .testTag("mesh.myDevices.${m.memberId}")
    // One content lambda serves both Surface variants. Clickable and non-clickable rows therefore
    // lay out identically.
    val rowContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = m.kind.glyph,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = m.name,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Address and status on one line.
                Text(
                    text = memberSecondLine(m.fullName(meshId), peerStatusText(m)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("mesh.myDevices.${m.memberId}.line"),
                )
            }
            // nowSeconds is in whole seconds (milliseconds / 1000). A device shown when the list
            // first appears is compared against that same instant until the section leaves
            // composition.
            if (isNewMember(m.joinedAt, nowSeconds)) {
                Text(
                    text = stringResource(R.string.mesh_devices_newBadge),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .testTag("mesh.myDevices.${m.memberId}.new"),
                )
            }
            if (m.exitOn) {
                Text(
                    text = stringResource(R.string.mesh_devices_exitMarker),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    if (clickable) {
        // Only this variant reports taps; onTapDevice receives the whole member, not its id.
        Surface(onClick = { onTapDevice(m) }, modifier = rowModifier, content = rowContent)
    } else {
        // Non-clickable: plain Surface.
        Surface(modifier = rowModifier, content = rowContent)
    }
}

/**
 * The "Shared with me" list: a header and one row per grant; nothing is shown when there
 * are no grants.
 */
@Composable
fun MeshSharedWithMeDevicesSection(
    grants: List<Grant>,
    onLeave: (String) -> Unit,
) {
    // With no grants neither the header nor any row is emitted.
    if (grants.isEmpty()) return
    MeshSharedWithMeDevicesHeader()
    grants.forEach { grant -> MeshSharedWithMeDeviceRow(grant, onLeave) }
}

/** Header of the "Shared with me" list. */
@Composable
fun MeshSharedWithMeDevicesHeader() {
    Text(
        text = stringResource(R.string.mesh_devices_sharedWithMe),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}

/** One grant row: exit name (or label), the access label and a remove button. */
@Composable
fun MeshSharedWithMeDeviceRow(
    g: Grant,
    onLeave: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("mesh.sharedDevices.${g.grantId}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to the grant label when there is no exit name.
        val name = g.exitName ?: g.label
        Text(
            text = name,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = stringResource(R.string.mesh_devices_only),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Leaving passes the grantId, not the exit name shown in the row.
        TextButton(
            onClick = { onLeave(g.grantId) },
            modifier = Modifier.testTag("mesh.sharedDevices.${g.grantId}.remove"),
        ) { removeFromMyListText() }
    }
}
