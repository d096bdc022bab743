/*
 * Builds the device detail screen in Compose: one branch shows this device, the other shows a
 * chosen device from the list. Both branches read StateFlows from DevicesViewModel with
 * collectAsStateWithLifecycle, so collection pauses while the screen is below STARTED. The
 * this-device branch also reads a MeshViewModel and stacks a device card, a mesh panel, a
 * connection card and an addresses card. The other-device branch adds a removal card whose confirm
 * flag and typed account number live in RemoveDeviceSection and are passed down as MutableState.
 * Leaf rows use CopyableDetailRow, which copies through PrivateClipboard and shows a timed
 * "Copied" text on phones.
 */
package com.seldafen.app.devices

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seldafen.app.R
import com.seldafen.app.account.AccountNumber
import com.seldafen.app.account.accountNumberKeyboard
import com.seldafen.app.mesh.MeshViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** How long the inline "Copied" confirmation stays on a copy button. */
private const val COPIED_FEEDBACK_MILLIS = 1500L

/** How long the removal-done state stays before it is dismissed. */
private const val REMOVE_DONE_DISMISS_MILLIS = 1200L

/**
 * Device detail screen. [DeviceDetailTarget] selects:
 *
 * * [DeviceDetailTarget.ThisDevice] — this device's own view ([ThisDeviceDetail]);
 * * [DeviceDetailTarget.Other] — the view of another device, identified by its key hash
 *   ([OtherDeviceDetail]).
 *
 * [onRemoved] is handed to the other-device view.
 */
@Composable
fun DeviceDetailScreen(
    viewModel: DevicesViewModel,
    target: DeviceDetailTarget,
    isTv: Boolean,
    onRemoved: () -> Unit = {},
) {
    // Picks the view from the target's type. Only the Other branch carries a key hash, and only
    // that branch receives onRemoved.
    when (target) {
        DeviceDetailTarget.ThisDevice -> ThisDeviceDetail(viewModel, isTv)
        is DeviceDetailTarget.Other -> OtherDeviceDetail(viewModel, target.devicePkHash, isTv, onRemoved)
    }
}

/**
 * "This device": the Device section ([DeviceSection]), the mesh section ([DeviceMeshSection]),
 * the connection rows ([ConnectionSection]) and the addresses ([AddressesSection]), in a
 * scrollable column.
 *
 * The Device section falls back to this platform's label when the pinned device is not a list
 * row; renaming only acts on a list row.
 */
@Composable
private fun ThisDeviceDetail(model: DevicesViewModel, isTv: Boolean) {
    // Each value here is a lifecycle-aware snapshot of a model flow, and any emission recomposes
    // this column.
    val pinned by model.pinned.collectAsStateWithLifecycle()
    val ownDeviceHash by model.ownDeviceHash.collectAsStateWithLifecycle()
    val connectionRows by model.connectionRows.collectAsStateWithLifecycle()
    val addresses by model.addresses.collectAsStateWithLifecycle()
    // This is null whenever the pinned value is anything other than a FromList entry, so every
    // field read from the row below falls back to null.
    val fromList = pinned as? PinnedDevice.FromList

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // kind uses the row's platform when there is one, otherwise this build's own label. For
        // example, with no list row and isTv false it becomes platformLabel("android"). A null
        // name makes DeviceSection show the list-unavailable text with only the kind.
        DeviceSection(
            name = fromList?.row?.displayName,
            kind = fromList?.row?.platform?.let { platformLabel(it) }
                ?: platformLabel(if (isTv) "androidtv" else "android"),
            addedEpochSeconds = fromList?.row?.createdAt,
            deviceId = ownDeviceHash,
            isTv = isTv,
            renameEnabled = fromList != null,
            onRename = { newName ->
                if (fromList != null) {
                    // The guard keeps the lambda a no-op when no list row exists, matching
                    // renameEnabled = false. The rename targets the row's key hash rather than
                    // ownDeviceHash.
                    model.rename(fromList.row.devicePkHash, newName)
                }
            },
        )

        // Mesh panel state, read from the MeshViewModel.
        val meshViewModel: MeshViewModel = viewModel { MeshViewModel() }
        // viewModel { } returns the instance held by the nearest ViewModelStoreOwner, so the
        // factory runs once and recompositions share that instance.
        val meshState by meshViewModel.uiState.collectAsStateWithLifecycle()
        // The mesh on/off flag is what DeviceMeshInfo receives as its quad9Enabled argument.
        val quad9Enabled = meshState.isOn
        val meshSelf = meshState.self
        // This is true only when thisDevice is non-null and its publicName is exactly true. A null
        // thisDevice yields false.
        val publicName = meshState.thisDevice?.publicName == true
        // Mixes the live mesh state with the list row's own mesh data, which is null when the
        // pinned device is not a list row.
        val panelInfo = DeviceMeshInfo.thisDevice(quad9Enabled, meshSelf, publicName, fromList?.row?.mesh)
        DeviceMeshSection(panelInfo, isTv)

        // The connection rows are shown regardless of the mesh state.
        ConnectionSection(connectionRows, isTv = isTv)
        // checkAgain is passed as a bound reference, so the button calls the model directly with
        // no wrapper.
        AddressesSection(
            addresses,
            isTv = isTv,
            onCheckAgain = model::checkAgain,
        )
    }
}

// Detail section for a device other than this one: its header, its mesh note and its removal section.
@Composable
private fun OtherDeviceDetail(
    model: DevicesViewModel,
    devicePkHash: String,
    isTv: Boolean,
    onRemoved: () -> Unit,
) {
    // uiState feeds the row lookup and the list that the removal advice is computed against.
    val state by model.uiState.collectAsStateWithLifecycle()
    // The row is null while the state is not Ready, and also when no row in the list has this
    // hash.
    val row = (state as? DevicesUiState.Ready)?.rows?.find { it.devicePkHash == devicePkHash }
    val removeState by model.removalState.collectAsStateWithLifecycle()
    val removable by model.removable.collectAsStateWithLifecycle()
    val seats by model.seatCount.collectAsStateWithLifecycle()

    // Keyed on the hash, this clears the model's removal state when the view opens for a device,
    // and again when it leaves or switches to another hash. Without it, a Refused or Done state
    // from an earlier visit would carry over, and a stale Done would trigger the dismissal below.
    DisposableEffect(devicePkHash) {
        model.resetRemove()
        onDispose { model.resetRemove() }
    }

    // Leave the screen shortly after the removal has completed.
    LaunchedEffect(removeState) {
        if (removeState is DeviceRemoveState.Done) {
            kotlinx.coroutines.delay(REMOVE_DONE_DISMISS_MILLIS)
            onRemoved()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The id falls back to the navigation hash, so the id row still shows while the row is
        // missing. The rename lambda is remembered per model and hash, so NameRow gets the same
        // instance across recompositions.
        DeviceSection(
            name = row?.displayName,
            kind = row?.platform?.let { platformLabel(it) },
            addedEpochSeconds = row?.createdAt,
            deviceId = row?.devicePkHash ?: devicePkHash,
            isTv = isTv,
            renameEnabled = row != null,
            onRename = remember(model, devicePkHash) { { name: String -> model.rename(devicePkHash, name) } },
        )
        // Mesh data and platform are both nullable here; DeviceMeshInfo decides what an unknown
        // device looks like.
        val info = DeviceMeshInfo.otherDevice(row?.mesh, row?.platform)
        DeviceMeshSection(info, isTv)
        // The note's resource id is derived from the same info the panel shows, so the text and
        // the panel agree.
        val noteRes = DeviceMeshInfo.otherNoteRes(info)
        Text(
            stringResource(noteRes),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(16.dp).testTag("device.detail.otherNote"),
        )
        // The removal card needs a phone, a known row and the model's removable flag all at once.
        // If any of them turns false, the card leaves composition and its remembered confirm and
        // number state is dropped.
        if (!isTv && row != null && removable) {
            // seatsExhausted is false when the count is unknown. With used 5 and max 5 it is true.
            // Because row is non-null only in the Ready state, list is in practice that state's
            // rows.
            RemoveDeviceSection(
                row = row,
                list = (state as? DevicesUiState.Ready)?.rows ?: emptyList(),
                state = removeState,
                seatsExhausted = seats?.let { it.used >= it.max } == true,
                onRemove = remember(model, devicePkHash) { { selection: String? -> model.remove(devicePkHash, selection) } },
            )
        }
    }
}

/**
 * Card for removing a device. The removal advice is recomputed with the typed account number
 * once that number is valid; the account number is passed to [onRemove] on confirmation.
 */
@Composable
private fun RemoveDeviceSection(
    row: DeviceRow,
    list: List<DeviceRow>,
    state: DeviceRemoveState,
    seatsExhausted: Boolean,
    onRemove: (String?) -> Unit,
) {
    // These two states are owned here and handed to the content as MutableState, so the content
    // can edit them while their lifetime stays tied to this section.
    val confirmShownState = remember { mutableStateOf(false) }
    val accountNumberState = remember { mutableStateOf("") }
    val typedAccount by accountNumberState
    // Normalisation runs only when the raw text changes; validity in turn is recomputed only when
    // the normalised value changes.
    val normalizedTyped = remember(typedAccount) { AccountNumber.normalize(typedAccount) }
    val accountComplete = remember(normalizedTyped) { AccountNumber.isValid(normalizedTyped) }
    // A partial or invalid number is passed to the presenter as "", so the advice only switches
    // once a complete number is typed. For example, a half-typed number leaves the advice exactly
    // as it was for an empty field.
    val advice =
        remember(row, list, accountComplete) {
            DevicesPresenter.removalAdvice(row, list, if (accountComplete) normalizedTyped else "")
        }
    // Keyed only on row and list, so typing does not recompute it.
    val canSubmit =
        remember(row, list) {
            // Does not depend on the typed account: a number is worth sending whenever the
            // presenter's advice for this row with a number is anything but NO.
            DevicesPresenter.removalAdviceWithNumber(row, list) != RemovalAdvice.NO
        }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("device.detail.remove")
    ) {
        // canConfirm needs both a valid typed number and a presenter answer other than NO for
        // removal with a number.
        RemoveDeviceSectionContent(
            state = state,
            deviceName = row.displayName,
            advice = advice,
            seatsExhausted = seatsExhausted,
            onRemove = onRemove,
            numberToSend = normalizedTyped,
            canConfirm = accountComplete && canSubmit,
            confirmShownState = confirmShownState,
            accountNumberState = accountNumberState,
        )
    }
}

/**
 * Content of the remove-device card: the removal progress, the confirmation step, the removal
 * advice and the account-number entry.
 */
@Composable
internal fun RemoveDeviceSectionContent(
    state: DeviceRemoveState,
    deviceName: String,
    advice: RemovalAdvice,
    seatsExhausted: Boolean,
    onRemove: (accountNumber: String?) -> Unit,
    numberToSend: String,
    canConfirm: Boolean,
    confirmShownState: MutableState<Boolean>,
    accountNumberState: MutableState<String>,
) {
    // These delegate to the hoisted states, so assignments here update RemoveDeviceSection's
    // remembered values.
    var confirmShown by confirmShownState
    var accountNumber by accountNumberState
    Column(modifier = Modifier.padding(12.dp)) {
        // The branches are checked in order. Done and Removing win over the confirmation step, so
        // a pending confirm flag is hidden while removal runs. confirmShown is not reset here, so
        // when the state becomes Refused with the flag still set, the confirmation step shows
        // again above the refusal block.
        when {
            state is DeviceRemoveState.Done ->
                Text(
                    stringResource(R.string.devices_detail_remove_done),
                    modifier = Modifier.testTag("device.detail.remove.done"),
                )
            state == DeviceRemoveState.Removing ->
                Text(stringResource(R.string.devices_detail_remove_working))
            // A two-button confirmation. Cancel only clears the flag, and the typed number is
            // kept.
            confirmShown -> {
                Text(
                    stringResource(R.string.devices_detail_remove_confirmBody, deviceName),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { confirmShown = false }) {
                        Text(stringResource(R.string.devices_detail_remove_cancel))
                    }
                    // Sends the normalised number only when canConfirm holds, otherwise null. An
                    // empty or invalid field therefore asks for removal without a number.
                    TextButton(
                        onClick = { onRemove(numberToSend.takeIf { canConfirm }) },
                        modifier = Modifier.testTag("device.detail.remove.confirm"),
                    ) { Text(stringResource(R.string.devices_detail_remove_confirm)) }
                }
            }
            else -> {
                // Starting removal is blocked only by a NO advice. Advice that merely suggests a
                // number still allows confirming without one.
                val confirmEnabled = advice != RemovalAdvice.NO
                TextButton(
                    onClick = { confirmShown = true },
                    modifier = Modifier.testTag("device.detail.remove.start"),
                    enabled = confirmEnabled,
                ) { Text(stringResource(R.string.devices_detail_remove_start)) }
                // The advice note adjusts the copy and, when a number could help, offers the
                // optional account-number field.
                val note = DevicesPresenter.removalNote(advice, seatsExhausted)
                // The note combines the advice with seat exhaustion, and each value picks at most
                // one text below. NONE adds nothing.
                when (note) {
                    RemovalNote.NONE -> Unit
                    RemovalNote.UNKNOWN_ADVICE ->
                        Text(
                            stringResource(R.string.devices_removeCopy_adviceUnavailable),
                            modifier = Modifier.padding(top = 4.dp)
                                .testTag("device.detail.remove.adviceUnavailable"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    // Both notes share one block and differ only in the string. Only
                    // NUMBER_COULD_HELP can also add the number field.
                    RemovalNote.NUMBER_COULD_HELP,
                    RemovalNote.SENIORITY_WITH_NUMBER,
                    -> {
                        Text(
                            stringResource(
                                if (note == RemovalNote.NUMBER_COULD_HELP) {
                                    R.string.devices_removeCopy_seatLimitSeniority
                                } else {
                                    R.string.devices_removeCopy_seniorityWithNumber
                                }
                            ),
                            modifier = Modifier.padding(top = 4.dp)
                                .testTag("device.detail.remove.notAdvised"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Offers the account-number field up front unless the refusal block
                        // below already asks for it.
                        val needsNumber =
                            state is DeviceRemoveState.Refused &&
                                state.needsAccountNumber
                        // The up-front field is skipped when a refusal already asks for a number,
                        // so the field never appears twice. Both fields bind the same
                        // accountNumber state.
                        if (note == RemovalNote.NUMBER_COULD_HELP && !needsNumber) {
                            AccountNumberField(
                                accountNumber,
                                onValueChange = { accountNumber = it },
                            )
                        }
                    }
                }
            }
        }
        // Sits outside the when, so the refusal message shows under the confirmation step or the
        // start button. Refused is neither Done nor Removing.
        if (state is DeviceRemoveState.Refused) {
            Text(
                state.message,
                modifier = Modifier.padding(top = 8.dp)
                    .testTag("device.detail.remove.refused"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // This button passes numberToSend without the takeIf. Because it is enabled only when
            // canConfirm holds, it only ever sends a valid normalised number.
            if (state.needsAccountNumber) {
                AccountNumberField(accountNumber, onValueChange = { accountNumber = it })
                TextButton(
                    onClick = { onRemove(numberToSend) },
                    modifier = Modifier.testTag("device.detail.remove.withNumber"),
                    enabled = canConfirm,
                ) { Text(stringResource(R.string.devices_detail_remove_withNumber)) }
            }
        }
    }
}

// Passes the value on only while enabled, otherwise null.
private fun removeDeviceSectionCallback(onRename: (String?) -> Unit, value: String?, enabled: Boolean) {
    onRename(if (!enabled) null else value)
}

/**
 * Shows the raw typed text. Normalisation and validation happen in RemoveDeviceSection, and
 * accountNumberKeyboard supplies the keyboard options.
 */
@Composable
private fun AccountNumberField(value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .testTag("device.detail.remove.number"),
        label = { Text(stringResource(R.string.account_numberFieldLabel)) },
        keyboardOptions = accountNumberKeyboard,
    )
}

/**
 * Without a name it shows the list-unavailable text and, if known, the kind. With a name it shows
 * the name row, kind and added date. The id row is shown in both cases.
 */
@Composable
private fun DeviceSection(
    name: String?,
    kind: String?,
    addedEpochSeconds: Long?,
    deviceId: String?,
    isTv: Boolean,
    renameEnabled: Boolean,
    onRename: (String) -> Unit,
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
            if (name != null) {
                NameRow(name, isTv, renameEnabled, onRename)
                // Kind and added date are each left out when null rather than shown empty.
                kind?.let {
                    DetailPlainRow(stringResource(R.string.devices_detail_kind), it)
                }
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
            DeviceIdRow(deviceId, isTv)
        }
    }
}

// Shows the device name with an inline rename field; the edit state resets when the name changes.
@Composable
private fun NameRow(
    name: String,
    isTv: Boolean,
    renameEnabled: Boolean,
    onRename: (String) -> Unit,
) {
    // Both states are keyed on name. When a new name arrives, the editor closes and its text is
    // re-seeded with that name.
    val editing = remember(name) { mutableStateOf(false) }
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
                // Save is enabled only while the presenter accepts the text. It passes the raw
                // text and closes the editor at once, without waiting on the model.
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
            // The rename button appears only on phones with renaming enabled. On TV the name is
            // read-only.
            if (!isTv && renameEnabled) {
                TextButton(
                    onClick = { editing.value = true },
                    modifier = Modifier.testTag("devices.rename.open"),
                ) {
                    Text(stringResource(R.string.devices_rename_start))
                }
            }
        }
    }
}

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
        // groupHex may return null, which selects the plain monospace branch with no copy. The
        // null check on deviceId comes first, so a missing id never reaches that branch.
        val masked = deviceId?.let { DeviceDetails.groupHex(it) }
        when {
            // No id yet: show the "updating" text instead.
            deviceId == null ->
                Text(
                    text = stringResource(R.string.devices_detail_connection_updating),
                )

            // This shows the raw id with no copy interaction.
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
        // The help line is shown under every branch, including the updating one.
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
    // This uses the same vertical padding constant as DeviceIdRow, so plain rows and the id row
    // line up.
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
    // The card only adds the container; the content decides per state.
    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        ConnectionSectionContent(state, isTv)
    }
}

/**
 * This value matches the literal 4.dp used by the connection and address rows.
 */
private const val kDetailRowVerticalDp = 4

@Composable
private fun ConnectionSectionContent(state: ConnectionRowsState, isTv: Boolean) {
    Column(Modifier.padding(12.dp)) {
        Text(
            stringResource(R.string.devices_detail_section_connection),
            style = MaterialTheme.typography.titleMedium,
        )
        // There are three outcomes: not connected, updating, or the full set of rows. The footer
        // after the when is shown in all three.
        when (state) {
            ConnectionRowsState.NotConnected -> Text(
                stringResource(R.string.devices_detail_connection_notConnected),
                modifier = Modifier.testTag("device.detail.notConnected"),
            )
            ConnectionRowsState.Updating -> Text(
                stringResource(R.string.devices_detail_connection_updating),
            )
            is ConnectionRowsState.Rows -> {
                // Each tunnel row gets its own test tag through the testTag parameter.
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
                SessionKeyRow(state.sessionKey, isTv)
            }
        }
        Text(
            stringResource(R.string.devices_detail_connection_footer),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun TunnelRow(label: String, value: DetailRowValue, isTv: Boolean, testTag: String) {
    // The caller's testTag is put on the whole column, label included.
    Column(Modifier.padding(vertical = 4.dp).testTag(testTag)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        when (value) {
            // A missing tunnel address shows the shared "none" text, unlike the session key row.
            DetailRowValue.None -> Text(stringResource(R.string.devices_addresses_none))
            is DetailRowValue.Present -> CopyableDetailRow(
                display = value.value,
                copyValue = value.value,
                isTv = isTv,
                label = label,
            )
        }
    }
}

@Composable
private fun SessionKeyRow(value: DetailRowValue, isTv: Boolean) {
    val label = stringResource(R.string.devices_detail_sessionKey)
    Column(Modifier.padding(vertical = 4.dp).testTag("device.detail.sessionKey")) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // A missing session key counts as still updating rather than none. When present, the key
        // is monospace and only its ending is spoken.
        when (value) {
            // No session key yet: shown as still updating
            DetailRowValue.None -> Text(stringResource(R.string.devices_detail_connection_updating))
            is DetailRowValue.Present -> CopyableDetailRow(
                display = value.value,
                copyValue = value.value,
                isTv = isTv,
                label = label,
                monospace = true,
                a11yEndingIn = true,
            )
        }
    }
}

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
            // The network kind is mapped to a localised string before being shown as a row.
            AddressRow(
                stringResource(R.string.devices_addresses_network),
                networkLabel(state.network),
                isTv,
            )
            // IPv4 has no overflow, so no "more" line. IPv6 shows only the trimmed list plus a
            // count, so localV6Overflow = 3 adds a line built from the "more" string with 3.
            AddressListRow(
                label = stringResource(R.string.devices_addresses_localV4),
                values = state.localV4,
                overflow = 0,
                isTv = isTv,
            )
            AddressListRow(
                label = stringResource(R.string.devices_addresses_localV6),
                values = state.localV6Shown,
                overflow = state.localV6Overflow,
                isTv = isTv,
            )
            // connected is passed through so a found address can carry the via-tunnel note.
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
                // The check time appears only once a check has recorded a stamp.
                state.checkedAtEpochSeconds?.let { stamp ->
                    Text(
                        text = checkedAtLabel(stamp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while either probe is Checking, so a second check cannot start until
                // both have settled.
                TextButton(
                    onClick = onCheckAgain,
                    enabled = !(state.publicV4 is PublicProbeState.Checking ||
                        state.publicV6 is PublicProbeState.Checking),
                    modifier = Modifier.testTag("devices.addresses.checkAgain"),
                ) {
                    Text(stringResource(R.string.devices_addresses_checkAgain))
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
    // An empty list collapses to a single row with the "none" text, and the early return skips the
    // column below.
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
        // Every address gets its own copyable row under one shared label.
        for (value in values) {
            CopyableDetailRow(value, value, isTv, label)
        }
        // overflow counts addresses not shown in values. Zero or less adds no line.
        if (overflow > 0) {
            Text(
                text = stringResource(R.string.devices_addresses_more, overflow),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun AddressRow(label: String, value: String, isTv: Boolean) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        CopyableDetailRow(value, value, isTv, label)
    }
}

@Composable
private fun PublicProbeRow(label: String, probe: PublicProbeState, connected: Boolean, isTv: Boolean) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // Failed uses the error colour. None picks a separate text when the reason is that the
        // tunnel has no address of that family.
        when (probe) {
            PublicProbeState.Checking -> Text(stringResource(R.string.devices_addresses_checking))
            PublicProbeState.Failed -> Text(
                stringResource(R.string.devices_addresses_failed),
                color = MaterialTheme.colorScheme.error,
            )
            is PublicProbeState.None -> Text(
                stringResource(
                    if (probe.why == PublicProbeNoneWhy.TUNNEL_HAS_NONE)
                        R.string.devices_addresses_noneTunnel
                    else
                        R.string.devices_addresses_none
                )
            )
            is PublicProbeState.Found -> {
                CopyableDetailRow(probe.ip, probe.ip, isTv, label)
                // The via-tunnel note is added only for a found address while connected.
                if (connected) {
                    Text(
                        stringResource(R.string.devices_addresses_viaTunnel),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * This is composable only because stringResource needs a composition. Every NetworkKind value maps
 * to its own string.
 */
@Composable
private fun networkLabel(kind: NetworkKind): String = when (kind) {
    NetworkKind.WIFI -> stringResource(R.string.devices_addresses_network_wifi)
    NetworkKind.CELLULAR -> stringResource(R.string.devices_addresses_network_cellular)
    NetworkKind.ETHERNET -> stringResource(R.string.devices_addresses_network_ethernet)
    NetworkKind.OTHER -> stringResource(R.string.devices_addresses_network_other)
    NetworkKind.NONE -> stringResource(R.string.devices_addresses_network_none)
}

@Composable
private fun checkedAtLabel(epochSeconds: Long): String {
    // The context is needed here to read the system 12/24-hour setting.
    val context = LocalContext.current
    // The stamp is converted to the device's current zone, and only the time of day is kept.
    val time = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalTime()
    // The same moment renders as "14:05" with the 24-hour setting and "2:05 PM" without it. The
    // AM/PM marker comes from the default locale.
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
    return stringResource(
        R.string.devices_addresses_checkedAt,
        DateTimeFormatter.ofPattern(pattern).format(time),
    )
}

@Composable
private fun formatAddedDate(epochSeconds: Long): String {
    // Like the check time, the added date is taken in the device's current zone.
    val date = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
    // The pattern is fixed as day, abbreviated month, four-digit year. The month name follows the
    // default locale, not a system date-order setting.
    return DateTimeFormatter.ofPattern("d MMM yyyy").format(date)
}

// Tapping the value copies it to the private clipboard; the row briefly shows "Copied" unless the
// system shows its own confirmation.
@Composable
private fun CopyableDetailRow(
    display: String,
    copyValue: String,
    isTv: Boolean,
    label: String,
    monospace: Boolean = false,
    a11yEndingIn: Boolean = false,
) {
    val fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default
    // On TV the value is shown as plain text without copy interaction.
    if (isTv) {
        // On TV nothing below runs, so there is no copy state, timer or live region.
        Text(display, fontFamily = fontFamily)
        return
    }
    // The clipboard call needs a Context, so it is captured here during composition.
    val context = LocalContext.current
    // Keyed on copyValue so it resets whenever the row shows different content.
    var justCopied by remember(copyValue) { mutableStateOf(false) }
    // The "Copied" text goes back to the value after a short while.
    LaunchedEffect(justCopied) {
        // The timer restarts only when justCopied changes value. A second tap while it is already
        // true does not extend the 1500 ms, and the reset then restarts the effect with false,
        // which returns at once.
        if (justCopied) {
            delay(COPIED_FEEDBACK_MILLIS)
            justCopied = false
        }
    }
    // When the system shows its own clipboard confirmation, the row must not restate it.
    val showCopied = justCopied && !PrivateClipboard.systemShowsOwnConfirmation()
    // Spoken after the label and the ending of the value when a11yEndingIn is set.
    val hint = stringResource(R.string.devices_detail_a11y_copyHint)
    // Only the ending of the value is spoken, not the full value.
    val endingInSpoken = stringResource(R.string.devices_detail_a11y_endingIn, DeviceDetails.endingIn(copyValue))
    // The text swaps to the "Copied" string only while showCopied is true. Otherwise it shows the
    // display value, which may differ from what is copied.
    Text(
        text = when {
            showCopied -> stringResource(R.string.devices_detail_copied)
            else -> display
        },
        fontFamily = fontFamily,
        modifier = Modifier
            .clickable {
                // The label is passed as the clip label. justCopied is set even when the system
                // shows its own confirmation, in which case the timer still runs but showCopied
                // stays false.
                PrivateClipboard.copy(context, label, copyValue)
                justCopied = true
            }
            .then(
                // The focused node's text changes to "Copied", so its announcement is requested explicitly.
                if (showCopied) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier,
            )
            .then(
                if (a11yEndingIn) {
                    // Clear the child Text's semantics so TalkBack speaks only this replacement.
                    Modifier.clearAndSetSemantics {
                        // This becomes the row's only spoken text, for example "Session key,
                        // ending in …. Tap to copy". It replaces both the value and the "Copied"
                        // swap.
                        contentDescription = "$label, $endingInSpoken. $hint"
                    }
                } else Modifier,
            ),
    )
}
