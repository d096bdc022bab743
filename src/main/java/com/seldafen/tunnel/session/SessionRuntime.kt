package com.seldafen.tunnel.session

import android.os.Handler
import android.os.HandlerThread
import androidx.lifecycle.lifecycleScope
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.jni.DoorInput
import com.seldafen.tunnel.door.ProcessDoor
import com.seldafen.tunnel.net.UnderlayRoute
import com.seldafen.tunnel.qlink.QLinkHop
import com.seldafen.tunnel.qlink.QLinkTruth
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.MeshHold
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.applyBlocking
import com.seldafen.tunnel.service.closeMesh
import com.seldafen.tunnel.service.persistFailure
import com.seldafen.tunnel.service.postSessionReport
import com.seldafen.tunnel.service.startMesh
import com.seldafen.tunnel.service.startMeshOnly
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Hosts the native session door for the VPN service: opens it, wires the
 * executor and the tunnel section over its views, and projects the
 * executor's verdicts onto the service.
 *
 * Door work is posted to the session thread's [owner].
 */
internal class SessionRuntime(private val service: FvpnVpnService) : ProjectionHost {

    /** This process's files. */
    val files = SessionFiles.of(service)

    private val thread = HandlerThread("fvpn-session").apply { start() }
    val owner: Owner = HandlerOwner(Handler(thread.looper))
    val inputs = SessionInputs(service, this)

    private val projection = SessionProjection(service, this)
    private val chores = TickChores(service, this, projection)
    private val opening = Mutex()

    /** The executor once the door is open; null until [ensure] succeeds. */
    @Volatile
    var executor: SessionExecutor? = null
        private set

    /** The UI shell the service pushes verdicts through. */
    @Volatile
    var os: ServiceOs? = null
        private set

    /** The tunnel section the client verbs feed. */
    @Volatile
    var section: TunnelSection? = null
        private set

    @Volatile
    private var lastTruth: QLinkTruth? = null

    /**
     * Before the door opens, the posture reads as OPEN.
     */
    override val posture: Posture get() = executor?.posture ?: Posture.OPEN

    override val qlinkTruth: QLinkTruth?
        get() = lastTruth.takeIf { os?.qlinkRunning == true }

    /**
     * Opens the door once: the shell and the tunnel section over the door's
     * two views, and the executor with its wires. False when the door or one
     * of its views cannot be had.
     */
    suspend fun ensure(): Boolean = opening.withLock {
        // A second caller, or one that waited on the mutex, returns true without opening another
        // door; only the first success builds the wires.
        if (executor != null) return@withLock true
        // The cached catalog document, when there is one, feeds the evidence policy.
        val policy = runCatching {
            service.identity.catalog.cachedCatalog()?.document?.decodeToString()
        }.getOrNull()
        val always = service.store.settings().hopSetting.isAlways
        val hopConfig = QLinkHop.config(
            service.identity.versionCode,
            always,
            QLinkHop.evidencePolicy(policy),
        )
        // Captures land in this process's files.
        val captureDir = files.captureDir.apply { mkdirs() }
        val meta = buildJsonObject {
            put("platform", "android")
            put("build", service.identity.versionCode)
            put("capture_dir", captureDir.absolutePath)
        }.toString()
        // The failure is logged by class name only, and false leaves every field null so a later
        // ensure can try again.
        val hub = runCatching { ProcessDoor.acquire(DoorInput.config(hopConfig, null, meta)) }
            .onFailure { Timber.tag("NE").e("session: no door err=%s", it.javaClass.simpleName) }
            .getOrNull() ?: return@withLock false
        // Both views are required: without either, nothing is published and executor stays null.
        val sessionDoor = hub.view("session") ?: return@withLock false
        val tunnelDoor = hub.view("tunnel") ?: return@withLock false
        // The shell first: its seams feed the section below.
        val shell = ServiceOs(
            service,
            files,
            sectionProvider = { section },
            routeLimitProvider = { executor?.slots?.installed },
            page = inputs::push,
            pathChanged = inputs::pathChanged,
            underlay = inputs::underlay,
            entitlementChanged = { inputs.entitlementChanged() },
            proofWritten = ::recordWritten,
        )
        val tunnel = TunnelSection(
            tunnelDoor,
            owner,
            tunnelHost(shell),
        )
        val exec = SessionExecutor(
            door = sessionDoor,
            os = shell,
            sink = projection,
            owner = owner,
            io = Dispatchers.IO,
            serial = service.gate,
            afterTick = chores::run,
        )
        // The door's ready signal reaches the executor.
        sessionDoor.ready = { exec.onReady() }
        this.os = shell
        this.section = tunnel
        // Executor is written last. The fields are volatile, so a reader that sees a non-null
        // executor also sees os and section, and the check at the top of ensure only passes once
        // everything is in place.
        executor = exec
        true
    }

    /**
     * The door cannot open: record the failure, then block the device when
     * the kill switch is on.
     */
    suspend fun failClosed() {
        Timber.tag("NE").e("session: the native door is unavailable -- failing closed")
        service.state = ConnectionState.Failed(ReasonCode.NE_QUANTUM_START)
        service.persistFailure(ReasonCode.NE_QUANTUM_START)
        if (service.store.settings().killSwitch) {
            // Blocking is applied under the gate before DISCONNECTED is published.
            service.gate.withLock { service.applyBlocking() }
            TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
        } else {
            TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
        }
    }

    /** True only for the first caller in this process. */
    fun processAnnounced(): Boolean = FvpnVpnService.processAnnounced.compareAndSet(false, true)

    /** After a start while idle: settle the service if the machine is at rest or halted. */
    fun afterIdleStart() {
        settleIfHalted()
    }

    /** Ends the service once the machine is idle (or there is no executor yet). */
    fun settleIfIdle(userStop: Boolean) {
        owner.post {
            // The test is "!= false", so a null executor or a null snap also ends the service;
            // only a snap that reports not idle keeps it.
            if (executor?.snap?.idle != false) endService(userStop)
        }
    }

    /**
     * The cached catalog was reached again: hand the section its evidence
     * policy when the catalog parses.
     */
    suspend fun catalogReached() {
        val policy = runCatching {
            service.identity.catalog.cachedCatalog()?.document?.decodeToString()
        }.getOrNull()
        // A policy that does not parse is never handed on, and nothing is sent while there is no
        // section.
        if (!QLinkHop.parses(policy)) return
        section?.policy(
            "android",
            service.identity.versionCode,
            QLinkHop.evidencePolicy(policy),
        )
    }

    /** Tells the shell that the control plane failed. */
    fun markCpFailed() {
        os?.markCpFailed()
    }

    private fun recordWritten() {
        // Fire-and-forget on IO; the proof callback does not wait for it.
        service.lifecycleScope.launch(Dispatchers.IO) { service.store.dropLegacyHalt() }
    }

    // --- the projection -----------------------------------------------------

    override fun commitChoice() = inputs.commitChoice()

    override fun abandonChoice() = inputs.abandonChoice()

    override fun startDone() {
        // The mesh is started only when ending the deferral returns true and the service is still
        // alive.
        if (service.startDeferral.end() && !service.destroyed) {
            service.lifecycleScope.launch(Dispatchers.IO) {
                service.gate.withLock { service.startMesh() }
            }
        }
    }

    override fun startRefused(code: ReasonCode) {
        Timber.tag("NE").w("session: the start was refused code=%s", code.id)
        service.persistFailure(code)
        // The deferral is settled first; the kill switch and the idle check follow on IO.
        startDone()
        // Re-enforce the kill switch behind the refused start.
        service.lifecycleScope.launch(Dispatchers.IO) {
            if (service.store.settings().killSwitch) {
                service.gate.withLock { service.applyBlocking() }
                TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
            } else {
                TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
            }
            // Runs after blocking is applied; the idle check itself is posted to the session
            // thread.
            settleIfIdle(false)
        }
    }

    override fun idled(snap: Snap) {
        when (snap.stoppedBy) {
            // Mesh and Os stops only settle the start deferral and the service stays. Every other
            // stop ends it, and only a User stop counts as a user stop.
            StopBy.Mesh, StopBy.Os -> startDone()
            else -> endService(userStop = snap.stoppedBy == StopBy.User)
        }
    }

    /** Ends the service once the machine is idle or halted. */
    private fun settleIfHalted() {
        owner.post {
            val snap = executor?.snap
            // Unlike settleIfIdle, a halted machine also ends the service.
            if (snap == null || snap.idle || snap.halted) {
                endService(userStop = false)
            }
        }
    }

    /**
     * Waits, bounded by [REST_WAIT_MS], until the machine is at rest and the
     * service holds no tunnel.
     */
    suspend fun awaitRest() {
        var waited = 0L
        // The wait is counted in delay steps, not wall time: at most 10_000 / 50 = 200 polls. When
        // the bound runs out it returns quietly, whether or not rest was reached.
        while (waited < REST_WAIT_MS) {
            val snap = executor?.snap
            if ((snap == null || snap.idle) && service.tunnel == null) return
            delay(REST_POLL_MS)
            waited += REST_POLL_MS
        }
    }

    /**
     * The machine is idle: wait out the executor's teardowns, then decide the
     * service's fate under the gate. The start deferral settles either way.
     */
    private fun endService(userStop: Boolean) {
        if (service.destroyed) return
        service.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Teardowns are awaited before the gate is taken. The finally settles the start
                // deferral even when the locked step throws.
                executor?.awaitTeardowns()
                endServiceLocked(userStop)
            } finally {
                startDone()
            }
        }
    }

    private suspend fun endServiceLocked(userStop: Boolean) {
        service.gate.withLock {
            // Read before the checks: a start handed in later makes stopSelf(startId) a no-op, as
            // Android refuses a stop whose id is not the last start's.
            val startId = service.lastStartId
            // A reconnect won the race (its tunnel is up, or it is under way), or the service is
            // already gone.
            if (service.destroyed || service.tunnel != null || inputs.startsPending.get() > 0 || executor?.snap?.idle == false) return
            service.keepDeviceOnDisconnect = false
            if (userStop) {
                service.store.clearFailure()
                TunnelRuntime.publishFailure(null)
            }
            val root = service.meshRoot
            val fc = service.meshKept != null
            // The device counts as held when the posture is HOLD or a blocking descriptor is open
            // (>= 0).
            val device = posture == Posture.HOLD || service.blockingDescriptor >= 0
            when (MeshHold.endStep(userStop, fc, device, root != null)) {
                MeshHold.EndStep.DEVICES_ONLY -> {
                    root?.input("{\"k\":\"use_fleet\"}")
                    service.startMeshOnly(devicesOnly = true)
                }
                MeshHold.EndStep.CLOSE -> {
                    // The mesh is closed and the service stopped only when no mesh-only session
                    // remains; otherwise CLOSE does nothing.
                    if (service.meshOnly == null) {
                        // This process's route cache goes with the mesh.
                        UnderlayRoute.process.clear()
                        service.closeMesh()
                        service.stopSelf(startId)
                    }
                }
                MeshHold.EndStep.KEEP -> Unit
            }
        }
    }

    private fun tunnelHost(shell: ServiceOs): TunnelSection.Host =
        object : TunnelSection.Host {
            override fun resolve(host: String): List<String> =
                runCatching {
                    // A failed lookup gives an empty list, and addresses without a host address
                    // are dropped.
                    UnderlayRoute.process.dns.lookup(host).mapNotNull { it.hostAddress }
                }.getOrDefault(emptyList())

            override fun truth(truth: QLinkTruth) {
                val previous = lastTruth
                lastTruth = truth
                TunnelRuntime.publishCarrierActive(truth.viaStream)
                TunnelRuntime.publishRouteCode(truth.route)
                // The log speaks only when the roads change.
                if (previous?.current != truth.current || previous?.shim != truth.shim) {
                    Timber.tag("NE").i(
                        "qlink: current=%s shim=%s roads=%s",
                        truth.current ?: "none",
                        truth.shim,
                        truth.summary(),
                    )
                }
            }

            override fun replan(reason: String, capsAdd: List<String>, exitPubkey: String) {
                service.lifecycleScope.launch(Dispatchers.IO) {
                    shell.replanChain(reason, capsAdd, exitPubkey)
                }
            }

            override fun persist(key: String, blob: String) {
                service.lifecycleScope.launch(Dispatchers.IO) {
                    service.memoryBook.put(key, blob)
                }
            }

            override fun laneSWallet(wallet: String): Boolean =
                service.identity.laneS.setWallet(wallet)

            // Posts the report off the door's thread and answers with the status.
            override fun sessionReport(
                sid: String,
                authorization: String,
                body: ByteArray,
                answered: (Int) -> Unit,
            ) {
                service.lifecycleScope.launch(Dispatchers.IO) {
                    val status = service.postSessionReport(
                        sid,
                        authorization,
                        body,
                    )
                    // The status is answered from an IO thread, not the door's thread.
                    answered(status)
                }
            }
        }

    // --- the fates ----------------------------------------------------------

    /** Asks the executor to stop on behalf of the OS. */
    fun sendStopOs() {
        executor?.send(SessionVerbs.stop("os"))
    }

    /** Lets the executor release the OS side. */
    fun releaseOs() {
        executor?.releaseOs()
    }

    /** Close the executor and the section; release the door; quit the thread. */
    fun shutdown() {
        // Each close failure is swallowed, so the door shutdown and the thread quit always run.
        // quitSafely still handles messages already due and drops later ones.
        owner.post {
            runCatching { executor?.close() }
            runCatching { section?.close() }
            ProcessDoor.shutdown()
            thread.quitSafely()
        }
    }

    private companion object {
        const val TAG = "NE"

        /** The bound on [awaitRest]. */
        const val REST_WAIT_MS = 10_000L

        /** How often [awaitRest] checks for rest. */
        const val REST_POLL_MS = 50L
    }
}
