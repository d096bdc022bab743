package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Detail section for a device other than this one: its header, its mesh note and its removal section.
@Composable
private fun OtherDeviceDetail(
    model: DevicesViewModel,
    devicePkHash: String,
    isTv: Boolean,
    onRemoved: () -> Unit,
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    // Null until the list is Ready or when the hash is absent from it; the sections below then
    // fall back to the passed hash.
    val row = (state as? DevicesUiState.Ready)?.rows?.find { it.devicePkHash == devicePkHash }
    val removeState by model.removalState.collectAsStateWithLifecycle()
    val removable by model.removable.collectAsStateWithLifecycle()

    // Reset on entry and on dispose, keyed by hash, so a Done state left from another device never
    // triggers onRemoved here.
    DisposableEffect(devicePkHash) {
        model.resetRemove()
        onDispose { model.resetRemove() }
    }

    // Leave the screen shortly after the removal has completed.
    LaunchedEffect(removeState) {
        if (removeState is DeviceRemoveState.Done) {
            // Restarts if removeState changes during the pause, which cancels the pending
            // onRemoved.
            kotlinx.coroutines.delay(1200)
            onRemoved()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        DeviceSection(
            name = row?.displayName,
            platform = row?.platform?.let { platformLabel(it) },
            createdAt = row?.createdAt,
            devicePkHash = row?.devicePkHash ?: devicePkHash,
            isTv = isTv,
            hasRow = row != null,
            onRename = remember(model, devicePkHash) { { name: String -> model.rename(devicePkHash, name) } },
        )
        val info = DeviceMeshInfo.otherDevice(row?.mesh, row?.platform)
        DeviceMeshSection(info, isTv)
        val noteRes = DeviceMeshInfo.otherNoteRes(info)
        Text(
            stringResource(noteRes),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(16.dp).testTag("device.detail.otherNote"),
        )
        // Removal needs a known row, a non-TV screen and the model's removable flag; the whole
        // list is passed along with the row.
        if (!isTv && row != null && removable) {
            RemoveDeviceSection(
                row = row,
                list = (state as? DevicesUiState.Ready)?.rows ?: emptyList(),
                state = removeState,
                onRemove = remember(model, devicePkHash) { { selection: String -> model.remove(devicePkHash, selection) } },
            )
        }
    }
}
