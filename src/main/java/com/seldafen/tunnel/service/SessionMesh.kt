package com.seldafen.tunnel.service

import android.net.Network
import android.net.VpnService
import androidx.lifecycle.lifecycleScope
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.R
import com.seldafen.tunnel.mesh.MeshMode
import com.seldafen.tunnel.mesh.MeshNetSettings
import com.seldafen.tunnel.mesh.MeshRoot
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.net.NetworkObserver
import com.seldafen.tunnel.net.PathWatcher
import com.seldafen.tunnel.net.UnderlayRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/** A mesh-internal address change: the running interface belongs to the old one. */
internal fun FvpnVpnService.meshReestablishIfMoved(addr4: String?) {
    // The flag admits one re-establish at a time. Without a running tunnel, or when the interface
    // already has this address, nothing happens.
    if (
        tunnel != null &&
        addr4 != meshAddrOnInterface &&
        meshRestarting.compareAndSet(false, true)
    ) {
        Timber.tag("NE").i("mesh: address changed, re-establishing")
        // The flag is cleared whenever the stop completes, including on failure or cancellation,
        // so a later address change can re-establish again.
        session.inputs
            .system(resume = false)
            .invokeOnCompletion { meshRestarting.set(false) }
    }
}

/** Tear the mesh down: the tick job, the mesh-only interface, then the root. */
internal fun FvpnVpnService.closeMesh() {
    // The tick job is cancelled first so no tick runs against an interface being closed. The
    // mesh-only interface is closed before the root it was built on.
    meshJob?.cancel()
    meshJob = null
    closeMeshOnly()

    meshRoot?.close()
    meshRoot = null
}

/**
 * Open the mesh root when the mesh is enabled, hand it the current underlay and
 * start the tick job.
 */
internal suspend fun FvpnVpnService.openMeshRoot() {
    meshRoot = MeshRoot.startIfEnabled(
        context = this,
        protect = this::protectSocket,
        protectDatagram = { sock -> this.protect(sock) },
        serviceHost = meshCallbacks,
    )
    // The underlay may have been reported before the root existed; hand it in.
    meshRoot?.underlay = meshUnderlay
    // startIfEnabled can return null, and then no tick job is started.
    if (meshRoot != null) startMeshJob()
}

/**
 * Bring the mesh up: open the root if there is none yet, then either attach it
 * to the running tunnel or bring up the mesh-only interface.
 */
internal suspend fun FvpnVpnService.startMesh() {
    if (destroyed) return
    if (startDeferral.deferMesh()) return
    installSeams()
    val fresh = meshRoot == null
    if (fresh) {
        if (!MeshRoot.wanted(this)) { stopIfIdle(); return }
        openMeshRoot()
    }
    // openMeshRoot can still leave no root, for example when the mesh is disabled.
    val root = meshRoot ?: run { stopIfIdle(); return }
    val running = tunnel
    if (running != null) {
        // Only a freshly opened root is attached to the running tunnel.
        if (fresh) {
            root.attach(running, lastMeshFleet)
            root.settings?.let { meshReestablishIfMoved(it.addr4) }
            session.inputs.settingsChanged()
        }
        return
    }
    // No tunnel: devices-only unless an exit is chosen.
    startMeshOnly(devicesOnly = !meshExitChosen())
}

/**
 * Bring the mesh-only interface up with no tunnel: devices-only, or through the
 * chosen exit.
 */
internal suspend fun FvpnVpnService.startMeshOnly(devicesOnly: Boolean) {
    val root = meshRoot ?: return
    installSeams()
    // This stays true, and the state stays CONNECTING, until the interface is routed through the
    // exit.
    meshConnecting = !devicesOnly
    if (!devicesOnly) {
        MeshRoot.selectInput(meshSelection())?.let { root.input(it) }
    }
    // An existing mesh-only interface is reused. A kept runtime is adopted only when a new one is
    // built.
    if (meshOnly == null) {
        val mo = MeshOnlyTunnel(root, this::establishMeshOnly, this::closeDescriptor)
        // Take over the runtime kept from the previous session, if any.
        meshKept?.tunnel?.let { mo.adopt(it) }
        meshKept = null
        meshOnly = mo
    }
    meshWatch.ensure()
    // Without start settings, only the current state is published.
    val settings = MeshOnlyTunnel.startSettings(root.settings, devicesOnly)
        ?: run { publishMeshOnlyState(); return }
    // Devices-only always forces SERVING_ONLY, whatever mode the settings carry.
    applyMeshOnly(if (devicesOnly) settings.copy(MeshMode.SERVING_ONLY) else settings)
}

/** Apply [settings] to the mesh-only interface and publish the resulting state. */
internal suspend fun FvpnVpnService.applyMeshOnly(settings: MeshNetSettings) {
    val mo = meshOnly ?: return
    val tunnelSettings = store.settings()
    if (!mo.apply(settings, TunnelPlan.forMesh(settings, tunnelSettings, packageName))) {
        Timber.tag("NE").w("mesh only: interface not built")
        publishMeshOnlyState()
        return
    }
    // The interface came up, so a stored permission failure no longer holds.
    if (store.lastFailure()?.code == ReasonCode.NE_PERMISSION_DENIED) {
        store.clearFailure()
        TunnelRuntime.publishFailure(null)
    }
    publishMeshOnlyState()
}

/** Publish the host status and connection state of the mesh-only interface. */
internal fun FvpnVpnService.publishMeshOnlyState() {
    val mo = meshOnly ?: return

    // Routing through the exit takes precedence and ends the connecting phase.
    if (mo.viaExit) {
        meshConnecting = false
        TunnelRuntime.publish(TunnelHostStatus.CONNECTED)
        // Only on entry: a state that is already up is not overwritten.
        if (!state.isUp) state = ConnectionState.Handshaking
    } else if (meshConnecting) {
        TunnelRuntime.publish(TunnelHostStatus.CONNECTING)
        state = ConnectionState.Preparing
    } else {
        TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
        state = ConnectionState.Idle
    }
    updateOngoing()
}

internal fun FvpnVpnService.establishMeshOnly(plan: TunnelPlan): Int? {
    // A non-null prepare intent means VPN permission is not granted, so no interface is built.
    if (VpnService.prepare(this) != null) return null

    val builder = Builder()
    if (!plan.applyTo(builder, this)) return null

    // A throwing establish and a null result both count as not built.
    val fd = runCatching { builder.establish() }.getOrNull() ?: return null
    // The old blocking descriptor is closed only after the new interface exists, so any earlier
    // failure leaves it in place.
    closeDescriptor(blockingDescriptor)
    blockingDescriptor = -1
    appliedPlan = null
    // detachFd hands the raw descriptor to the caller. Closing the wrapper afterwards does not
    // close it.
    return fd.use { it.detachFd() }
}

/** Follow a new underlying network. */
internal fun FvpnVpnService.followUnderlay(network: Network, reconsider: Boolean = true) {
    setUnderlyingNetworks(arrayOf(network))
    meshUnderlay = network
    UnderlayRoute.process.onUnderlyingNetwork(network)
    meshRoot?.onUnderlyingNetwork(network)
    // The path watcher passes false here.
    if (reconsider) NetworkObserver.instance()?.reconsider()
}

internal fun FvpnVpnService.startMeshOnlyWatcher(): PathWatcher =
    PathWatcher(
        context = this,
        onUnderlyingNetworkChanged = { network -> followUnderlay(network, reconsider = false) },
        onRoam = { name -> meshOnlyRoam(name) },
        onFacts = { network -> meshRoot?.onUnderlyingNetwork(network) },
    ).also { it.start() }

/** The interface moved with the switched-to network: roam the runtime there. */
internal fun FvpnVpnService.meshOnlyRoam(interfaceName: String) {
    val mo = meshOnly ?: return
    val tunnel = mo.tunnel ?: return

    lifecycleScope.launch(Dispatchers.IO) {
        // A refused roam is only logged, by exception class. The interface stays where it is.
        runCatching { tunnel.uapiSet(RoamDocument.roam(interfaceName, null)) }.exceptionOrNull()?.let {
            Timber.tag("NE").w("mesh only: roam refused err=%s", it.javaClass.simpleName)
        }
    }
}

/** Teardown: the watcher, the mesh-only interface and any kept one. */
internal fun FvpnVpnService.closeMeshOnly() {
    meshWatch.stop()
    meshOnly?.close()
    meshOnly = null
    meshKept?.close()
    meshKept = null
}

/**
 * Hand the mesh-only interface over to the session: a running one not routed
 * through an exit is kept, anything else is closed.
 */
internal fun FvpnVpnService.meshOnlyToSession() {
    val mo = meshOnly ?: return
    // Only a running runtime not routed through an exit is kept. The current network key is
    // recorded with it.
    if (mo.tunnel != null && !mo.viaExit) {
        meshWatch.stop()
        meshOnly = null
        meshKept = mo
        meshKeptPathKey = PathWatcher.currentNetworkKeyNow(this)
        return
    }
    closeMeshOnly()
}

/** Bring the service down if nothing is left to keep. */
internal fun FvpnVpnService.stopIfIdle() {
    if (
        !MeshHold.idle(
            tunnel != null,
            meshOnly != null,
            meshKept != null,
        )
    ) return
    state = ConnectionState.Idle
    TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
    UnderlayRoute.process.clear()
    stopSelf()
}

/** Tear the mesh runtime down in this process. */
internal suspend fun FvpnVpnService.stopMesh() {
    // stopIfIdle runs under the gate. The session stop is issued only after the lock is released.
    val hadTunnel = gate.withLock {
        val hadTunnel = tunnel != null
        closeMesh()
        // Without a tunnel nothing else will stop the service.
        if (!hadTunnel) stopIfIdle()
        hadTunnel
    }
    if (hadTunnel) session.inputs.system(resume = false)
}

/** Whether an exit is chosen. */
internal suspend fun FvpnVpnService.meshExitChosen(): Boolean =
    com.seldafen.tunnel.mesh.MeshRoot.selectInput(meshSelection()) != null

/** The mesh's chosen exit: the published value when known, else the identity's. */
internal suspend fun FvpnVpnService.meshSelection(): String? =
    if (TunnelMesh.selectionKnown) TunnelMesh.selection
    else identity.mesh.selection()

/** Start the once-per-second mesh-only tick, replacing any running one. */
internal fun FvpnVpnService.startMeshJob() {
    meshJob?.cancel()
    meshJob = lifecycleScope.launch(Dispatchers.IO) {
        // The first tick comes after a second.
        while (true) {
            // The loop ends only when the job is cancelled.
            delay(1_000)
            meshOnlyTick()
        }
    }
}

/**
 * One tick of a mesh-only interface routed through an exit: feed the runtime's
 * state to the root and publish whether the exit carries traffic.
 */
internal fun FvpnVpnService.meshOnlyTick() {
    val mo = meshOnly ?: return
    val root = meshRoot ?: return
    val running = mo.tunnel
    // Devices-only interfaces are not ticked.
    if (running != null && mo.viaExit) {
        root.onTick { runCatching { running.uapiGet() }.getOrNull() }
        val next: ConnectionState =
            if (root.exitCarrying) ConnectionState.Connected else ConnectionState.Handshaking
        TunnelRuntime.publish(HealthSnapshot(next), nowSeconds())
        state = next
    }
}

/** Re-issue the mesh credential now; best-effort, a failure is ignored. */
internal suspend fun FvpnVpnService.renewMeshCredential() {
    val root = meshRoot ?: return
    // A thrown exception counts as not renewed.
    if (runCatching { root.renewCredential() }.getOrDefault(false)) {
        Timber.tag("NE").i("mesh: credential renewed, fed to the runtime")
    }
}

/**
 * Restart the mesh runtime in place under the gate: close [root] and any
 * mesh-only interface, open a fresh root, attach it to a running tunnel and
 * bring the mesh-only interface back if there was one. A no-op once [root] is
 * no longer current.
 */
internal suspend fun FvpnVpnService.restartMeshRuntime(root: com.seldafen.tunnel.mesh.MeshRoot, why: String) {
    gate.withLock {
        // Identity check: a restart request for a root that another restart has already replaced
        // is ignored.
        if (meshRoot !== root || destroyed) return
        Timber.tag("NE").i(why)
        val hadMeshOnly = meshOnly != null
        closeMeshOnly()
        root.close()
        meshRoot = com.seldafen.tunnel.mesh.MeshRoot.startIfEnabled(
            context = this,
            protect = this::protectSocket,
            protectDatagram = { sock -> this@restartMeshRuntime.protect(sock) },
            serviceHost = meshCallbacks,
        )
        // If the new root does not open, the service stops once nothing else holds it.
        val fresh = meshRoot ?: run { stopIfIdle(); return }
        fresh.underlay = meshUnderlay
        tunnel?.let { fresh.attach(it, lastMeshFleet) }
        // This runs while the gate is still held.
        if (hadMeshOnly) startMeshOnly(devicesOnly = !meshExitChosen())
    }
}

/** The ongoing notification's mesh line, or null when the mesh has nothing to show. */
internal fun FvpnVpnService.meshOngoingText(): String? {
    // A null shade means the notification shows no mesh line.
    val shade = MeshOnlyTunnel.shade(
        snapshot = TunnelMesh.snapshot.value,
        connected = state == ConnectionState.Connected,
        devicesOnlyUp = meshOnly?.let { it.tunnel != null && !it.viaExit } ?: false,
    ) ?: return null

    return when (shade) {
        is MeshShade.ViaExit -> getString(R.string.tunnel_status_via_exit, shade.exit)
        MeshShade.DevicesOnly -> getString(R.string.tunnel_status_mesh_only)
    }
}
