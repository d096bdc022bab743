package com.seldafen.app.connect

import com.seldafen.app.account.Entitlement
import com.seldafen.app.mesh.TunnelMeshRepository
import com.seldafen.tunnel.mesh.MeshSnapshot

/**
 * Only meshExit is derived here; the other arguments pass through from the bundle or mesh
 * unchanged.
 */
internal fun ConnectSnapshotBundle.presentConnectUi(
    mesh: Entitlement,
    meshSnap: MeshSnapshot?,
): ConnectUiState = ConnectPresenter.present(
    snapshot,
    guess,
    apparentIp,
    switch,
    switchRefusedNotice,
    mesh,
    meshExit = TunnelMeshRepository.exitInUse(meshSnap),
)
