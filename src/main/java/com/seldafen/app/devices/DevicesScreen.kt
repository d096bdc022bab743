package com.seldafen.app.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.mesh.Grant
import com.seldafen.app.mesh.MemberState
import com.seldafen.app.mesh.MeshCapabilities
import com.seldafen.app.mesh.MeshEnableExitDialog
import com.seldafen.app.mesh.MeshExitPlatform
import com.seldafen.app.mesh.MeshFailoverSection
import com.seldafen.app.mesh.MeshMember
import com.seldafen.app.mesh.MeshMyDevicesSection
import com.seldafen.app.mesh.MeshPendingBanner
import com.seldafen.app.mesh.MeshRelayRefusedCard
import com.seldafen.app.mesh.MeshSharedWithMeDeviceRow
import com.seldafen.app.mesh.MeshSharedWithMeDevicesSection
import com.seldafen.app.mesh.MeshThisDeviceBlock
import com.seldafen.app.mesh.MeshUiState
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.fullName
import com.seldafen.tunnel.mesh.TunnelMesh

/**
 * The devices list: the seat count, the search field, the mesh sections (this device, pending
 * requests, my devices, devices shared with me, failover order, relay refusal) and the account's
 * devices, paged with "Load more". A row opens its detail; [openAddr] (a mesh notification's
 * member address) opens that member's card once it is known. On TV the rows are read-only.
 */
@Composable
fun DevicesScreen(
    viewModel: DevicesViewModel,
    mesh: MeshViewModel,
    isTv: Boolean,
    onOpenThisDevice: () -> Unit,
    onOpenOtherDevice: (String) -> Unit,
    onOpenMeshDevice: (String) -> Unit,
    onShare: (String) -> Unit,
    onOpenPaywall: () -> Unit,
    openAddr: String? = null,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val query by viewModel.searchText.collectAsStateWithLifecycle()
    val seats by viewModel.seatCount.collectAsStateWithLifecycle()
    val renameError by viewModel.lastRenameError.collectAsStateWithLifecycle()
    val meshState by mesh.uiState.collectAsStateWithLifecycle()
    val meshOffered by TunnelMesh.offered.collectAsStateWithLifecycle()
    val sharingEnabled by MeshCapabilities.sharingEnabled.collectAsStateWithLifecycle()
    var askEnableExit by remember { mutableStateOf(false) }

    // The notification's member is opened once, as soon as the mesh knows it.
    var addrOpened by rememberSaveable(openAddr) { mutableStateOf(false) }
    LaunchedEffect(openAddr, meshState.members) {
        if (openAddr == null || addrOpened) return@LaunchedEffect
        val member = meshState.members.firstOrNull { it.addr4 == openAddr } ?: return@LaunchedEffect
        addrOpened = true
        onOpenMeshDevice(member.memberId)
    }

    val ready = uiState as? DevicesUiState.Ready
    // The list's own row opens this device's sheet; the others open by hash.
    val openRow: (String) -> Unit = { hash ->
        if (ready?.rows?.firstOrNull { it.devicePkHash == hash }?.isThisDevice == true) onOpenThisDevice()
        else onOpenOtherDevice(hash)
    }

    LazyColumn(Modifier.fillMaxSize().testTag("devices.list")) {
        seats?.let { count ->
            item(key = "seats") {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(
                        stringResource(R.string.devices_list_count, count.used, count.max),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.testTag("devices.seats"),
                    )
                    if (count.used > count.max) {
                        Text(
                            stringResource(R.string.devices_list_overLimit, count.used, count.max),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("devices.overLimit"),
                        )
                    }
                }
            }
        }
        renameError?.let { error ->
            item(key = "renameError") {
                Text(
                    error.headline,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("devices.renameError"),
                )
            }
        }
        item(key = "search") {
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::setQuery,
                label = ComposableSingletonsDevicesScreen.searchLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("devices.search"),
            )
        }

        if (meshOffered || meshState.isOn) {
            if (isTv) {
                tvMeshItems(meshState, mesh)
            } else {
                meshSections(
                    state = meshState,
                    mesh = mesh,
                    sharingEnabled = sharingEnabled,
                    onRequestEnableExit = { askEnableExit = true },
                    onOpenMeshDevice = onOpenMeshDevice,
                    onShare = onShare,
                    onOpenPaywall = onOpenPaywall,
                )
            }
        }

        when (val state = uiState) {
            DevicesUiState.Loading -> item(key = "loading", content = ComposableSingletonsDevicesScreen.loadingItem)
            is DevicesUiState.Failed -> item(key = "failed") {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(state.entry.headline, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(
                        onClick = viewModel::refresh,
                        modifier = Modifier.testTag("devices.retry"),
                        content = ComposableSingletonsDevicesScreen.retryText,
                    )
                }
            }
            is DevicesUiState.Ready -> {
                val rows = state.rows
                if (rows.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            stringResource(if (state.query.isEmpty()) R.string.devices_list_empty else R.string.devices_list_noMatches),
                            modifier = Modifier.padding(16.dp).testTag("devices.empty"),
                        )
                    }
                }
                items(
                    count = rows.size,
                    key = DeviceRowKeyByIndex({ it.devicePkHash }, rows),
                    contentType = DeviceRowContentTypeByIndex(NullRowContentType, rows),
                ) { index -> OtherDeviceItem(rows, isTv, openRow)(this, index) }
                if (state.nextCursor != null) {
                    val failed = state.loadMoreFailed
                    when {
                        state.loadingMore -> item(key = "loadingMore", content = ComposableSingletonsDevicesScreen.loadingItem)
                        failed != null -> item(key = "loadMoreFailed") {
                            Column(Modifier.padding(16.dp)) {
                                Text(failed.headline, color = MaterialTheme.colorScheme.error)
                                OutlinedButton(
                                    onClick = viewModel::loadMore,
                                    modifier = Modifier.testTag("devices.loadMore.retry"),
                                    content = ComposableSingletonsDevicesScreen.retryText,
                                )
                            }
                        }
                        else -> item(key = "loadMore") {
                            TextButton(
                                onClick = viewModel::loadMore,
                                modifier = Modifier.padding(horizontal = 16.dp).testTag("devices.loadMore"),
                            ) { Text(stringResource(R.string.devices_list_loadMore)) }
                        }
                    }
                }
                if (isTv) item(key = "tvRemoveHint", content = ComposableSingletonsDevicesScreen.removeHintItem)
            }
        }
    }

    if (askEnableExit) {
        MeshEnableExitDialog(
            isLaptop = false,
            onConfirm = {
                askEnableExit = false
                mesh.setExitOn(true)
            },
            onDismiss = { askEnableExit = false },
        )
    }
}

/** The phone's mesh sections, each from [MeshUiState] and acting through [mesh]. */
private fun LazyListScope.meshSections(
    state: MeshUiState,
    mesh: MeshViewModel,
    sharingEnabled: Boolean,
    onRequestEnableExit: () -> Unit,
    onOpenMeshDevice: (String) -> Unit,
    onShare: (String) -> Unit,
    onOpenPaywall: () -> Unit,
) {
    item(key = "mesh.pending") {
        Column(Modifier.padding(horizontal = 16.dp)) {
            MeshPendingBanner(state.pending, onAllow = { mesh.approveMember(it) }, onRemove = { mesh.refuseMember(it) })
        }
    }
    item(key = "mesh.thisDevice") {
        val self = state.thisDevice
        Column(Modifier.padding(horizontal = 16.dp)) {
            MeshThisDeviceBlock(
                self = self,
                meshOn = state.isOn,
                isPendingApproval = state.self?.state == MemberState.PENDING,
                syncState = state.syncState,
                fullName = state.self?.fullName,
                exitCapable = MeshCapabilities.exitCapable(MeshExitPlatform.ANDROID_PHONE_TABLET),
                onMeshToggle = { mesh.setMeshOn(it) },
                onExitToggle = { mesh.setExitOn(it) },
                onPublicNameToggle = { mesh.setPublicName(it) },
                onRequestEnableExit = onRequestEnableExit,
                sharingEnabled = sharingEnabled,
                onShareSelf = { self?.let { onShare(it.memberId) } },
            )
        }
    }
    if (state.relayRefusedUntil != null) {
        item(key = "mesh.relayRefused") {
            Column(Modifier.padding(horizontal = 16.dp)) { MeshRelayRefusedCard(onOpenPaywall) }
        }
    }
    item(key = "mesh.myDevices") {
        Column(Modifier.padding(horizontal = 16.dp)) {
            MeshMyDevicesSection(
                members = state.members,
                onTapDevice = { onOpenMeshDevice(it.memberId) },
                meshId = state.self?.meshId.orEmpty(),
            )
        }
    }
    item(key = "mesh.sharedWithMe") {
        Column(Modifier.padding(horizontal = 16.dp)) {
            MeshSharedWithMeDevicesSection(state.sharedDevicesOnly, onLeave = { mesh.leaveGrant(it) })
        }
    }
    item(key = "mesh.failover") {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Failover is on while a manual exit order is kept; turning it off clears the order.
            MeshFailoverSection(
                exits = state.myExits,
                failoverOn = state.exitOrder.isNotEmpty(),
                onToggle = { on -> mesh.setExitOrder(if (on) state.myExits.map { it.memberId } else emptyList()) },
                onReorder = { mesh.setExitOrder(it) },
            )
        }
    }
}

/** The TV's read-only mesh rows: my other devices, then the devices shared with me. */
private fun LazyListScope.tvMeshItems(state: MeshUiState, mesh: MeshViewModel) {
    val others: List<MeshMember> = state.members.filterNot { it.isThisDevice }
    val meshId = state.self?.meshId.orEmpty()
    val nowSeconds = System.currentTimeMillis() / 1000
    items(
        count = others.size,
        key = MeshMemberKeyByIndex({ it.memberId }, others),
        contentType = MeshMemberContentTypeByIndex(NullMemberContentType, others),
    ) { index -> MeshMyDeviceItem(others, meshId, nowSeconds)(this, index) }
    val shared: List<Grant> = state.sharedDevicesOnly
    if (shared.isNotEmpty()) {
        item(key = "mesh.sharedWithMe.header", content = ComposableSingletonsDevicesScreen.sharedWithMeHeaderItem)
        items(
            count = shared.size,
            key = ItemKeyByIndex<Grant>({ it.grantId }, shared),
            contentType = ItemContentTypeByIndex<Grant>(NullGrantContentType, shared),
        ) { index ->
            Column(Modifier.padding(horizontal = 16.dp).tvReadOnlyFocus()) {
                MeshSharedWithMeDeviceRow(shared[index], onLeave = { mesh.leaveGrant(it) })
            }
        }
    }
}
