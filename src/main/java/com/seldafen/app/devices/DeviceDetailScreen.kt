package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.seldafen.app.mesh.MeshViewModel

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
    val pinned by model.pinned.collectAsStateWithLifecycle()
    val ownDeviceHash by model.ownDeviceHash.collectAsStateWithLifecycle()
    val connectionRows by model.connectionRows.collectAsStateWithLifecycle()
    val addresses by model.addresses.collectAsStateWithLifecycle()
    // Null unless the pinned device is a list row. Then name and createdAt are null, the platform
    // label falls back, hasDevice is false and rename does nothing.
    val fromList = pinned as? PinnedDevice.FromList

    // The scroll position is remembered across recompositions.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        DeviceSection(
            name = fromList?.row?.displayName,
            platformText = fromList?.row?.platform?.let { platformLabel(it) }
                ?: platformLabel(if (isTv) "androidtv" else "android"),
            createdAt = fromList?.row?.createdAt,
            ownHash = ownDeviceHash,
            isTv = isTv,
            hasDevice = fromList != null,
            onRename = { newName ->
                if (fromList != null) {
                    // Uses the row captured in this composition, so the rename goes to the hash
                    // that was pinned when the section last recomposed.
                    model.rename(fromList.row.devicePkHash, newName)
                }
            },
        )

        // Mesh panel state, read from the MeshViewModel.
        val meshViewModel: MeshViewModel = viewModel { MeshViewModel() }
        // Collection pauses while the lifecycle is below STARTED, so the panel keeps the last
        // state it received.
        val meshState by meshViewModel.uiState.collectAsStateWithLifecycle()
        // The mesh on-flag is what is passed as quad9Enabled.
        val quad9Enabled = meshState.isOn
        val meshSelf = meshState.self
        // Compares with true so a missing thisDevice reads as false rather than null.
        val publicName = meshState.thisDevice?.publicName == true
        val panelInfo = DeviceMeshInfo.thisDevice(quad9Enabled, meshSelf, publicName, fromList?.row?.mesh)
        DeviceMeshSection(panelInfo, isTv)

        // The connection rows are shown regardless of the mesh state.
        ConnectionSection(connectionRows, isTv = isTv)
        AddressesSection(
            addresses,
            isTv = isTv,
            onCheckAgain = model::checkAgain,
        )
    }
}
