package com.seldafen.tunnel.session

import androidx.lifecycle.lifecycleScope
import com.seldafen.core.log.EventKind
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.identity.VerifiedCatalog
import com.seldafen.tunnel.mesh.MeshMode
import com.seldafen.tunnel.mesh.MeshRoot
import com.seldafen.tunnel.net.PathWatcher
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.PushEvent
import com.seldafen.tunnel.service.TunnelNotice
import com.seldafen.tunnel.service.closeMesh
import com.seldafen.tunnel.service.countryCode
import com.seldafen.tunnel.service.meshExitChosen
import com.seldafen.tunnel.service.meshOnlyToSession
import com.seldafen.tunnel.service.openMeshRoot
import com.seldafen.tunnel.service.publishAlwaysOn
import com.seldafen.tunnel.service.startMeshOnly
import com.seldafen.tunnel.service.transportReason
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The service's inbound calls: each one becomes verb lines sent to the session
 * executor. Work that suspends is moved to the IO dispatcher through [launch].
 */
internal class SessionInputs(
    internal val service: FvpnVpnService,
    internal val rt: SessionRuntime,
) {
    private companion object {
        const val TAG = "NE"
        const val SMART = "smart"
        const val OWNER_BARRIER_MS = 2000L

        /** Reads an Android system property by reflection; null when it cannot be read. */
        fun systemProperty(name: String): String? = runCatching {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, name) as? String
        }.getOrNull()
    }

    /** The capture state last sent to the executor. */
    @Volatile
    private var captureOn = false

    /** The location picked for the current start, persisted once the start is committed. */
    @Volatile
    internal var pendingChoice: String? = null

    /** User starts taken in and not yet taken by the machine; the service is kept for them. */
    internal val startsPending = AtomicInteger()

    /** A user-initiated start; a live session takes the choice through [ConnectAction]. */
    fun connect(requested: String?): Job {
        startsPending.incrementAndGet()
        return launch {
            try {
                ConnectAction(requested, this@SessionInputs)()
            } finally {
                // Posted behind the start's verbs, so the count falls once the machine has them.
                rt.owner.post { startsPending.decrementAndGet() }
            }
        }
    }

    /** A system-initiated start; refused while the data-use disclosure is not accepted. */
    fun system(resume: Boolean, systemStarted: Boolean = true) = launch {
        if (refusesSystemStart(systemStarted, service.store.dataUseAccepted())) {
            Timber.tag(TAG)
                .w("system-initiated start refused: data-use disclosure not yet accepted")
            service.notifications.post(TunnelNotice.DataUseRequired, service.contentIntent())
            // The notice is posted before the service stops, so the user can still reach the
            // disclosure.
            service.stopSelf()
            return@launch
        }
        val intent = if (resume) "resume" else "system"
        val choice = service.store.lastLocation() ?: SMART
        start(intent, choice)
    }

    /** Stops the session; the device is kept unless there is no mesh root or it runs in exit mode. */
    fun disconnect() {
        // The device is kept when a mesh root exists in any mode but EXIT, including when its
        // settings are null.
        service.keepDeviceOnDisconnect = service.meshRoot?.let { it.settings?.mode != MeshMode.EXIT } ?: false
        send(SessionVerbs.stop("user"))
        rt.settleIfIdle(true)
    }

    fun recheck() { send(SessionVerbs.recheck()) }

    /** Sign-out: arms key discard on the owner thread, stops the session, then wipes once it is at rest. */
    fun signOut() {
        // Cleared so a choice from before sign-out is never persisted as the last location.
        pendingChoice = null
        // Reset so the next settings change sends capture again if it is on.
        captureOn = false
        rt.owner.post {
            rt.executor?.slots?.armSignOutDiscard()
        }
        send(SessionVerbs.stop("signout"))
        rt.settleIfIdle(false)
        // The store and catalog are wiped only once the session is at rest, never under a running
        // one.
        launch {
            wipeAfterRest(
                rt::awaitRest,
                { service.store.signOut() },
                { service.identity.catalog.invalidate() },
            )
        }
    }

    fun meshStop() { send(SessionVerbs.stop("mesh")) }

    /**
     * The shared start path: executor, mesh root, then either the mesh-only rung or the
     * session inputs followed by the `start` verb.
     */
    internal suspend fun start(intent: String, choice: String) {
        // Reset so a keep-device decision from an earlier disconnect does not carry into this
        // start.
        service.keepDeviceOnDisconnect = false
        service.installSeams()
        if (!rt.ensure()) {
            rt.failClosed()
            return
        }
        val wanted = MeshRoot.wanted(service)
        if (!wanted && service.meshRoot != null) {
            service.closeMesh()
        }
        if (wanted && service.meshRoot == null) {
            service.openMeshRoot()
        }
        // An exit-mode mesh needs no tunnel: stop any live session and start the mesh alone.
        if (service.meshRoot != null && intent != "resume" && service.meshExitChosen()) {
            val live = rt.executor?.snap
            // The live session must reach rest before the mesh-only rung starts, so the two never
            // overlap.
            if (live != null && !live.idle) { send(SessionVerbs.stop("mesh")); rt.awaitRest() }
            service.gate.withLock { service.startMeshOnly(false) }
            return
        }
        val read = rt.files.readRecord()
        val record = (read as? RecordRead.Bytes)?.text
        service.startDeferral.begin(service.tunnel != null)
        try {
            if (service.meshOnly != null) {
                service.gate.withLock {
                    service.meshOnlyToSession()
                }
            }
            if (rt.processAnnounced()) {
                service.event(EventKind.PROC_START)
            }
            service.publishAlwaysOn()
            if (intent == "user") {
                service.store.dropLegacyHalt()
                service.identity.beginPlacement()
                service.memoryBook.beginSession()
                pendingChoice = choice
            }
            val tunnelSettings = service.store.settings()
            // Forced so a fresh executor receives the capture state even when it matches the last
            // value sent.
            syncCapture(tunnelSettings, true)
            // The catalog and entitlement verbs go out before the start verb, so the session has
            // both when it starts.
            send(catalog())
            send(me())
            val startSettings = settings(tunnelSettings)
            val networkKey = PathWatcher.currentNetworkKeyNow(service)
            val memory = service.memoryBook.get(networkKey)
            val improve = service.memoryBook.get("~i")
            val bootId = rt.files.bootId()
            val bootSalt = rt.files.bootSalt()
            // A legacy halt is passed only when no record bytes were read and the start is not
            // user-initiated.
            val halt = if (record != null || intent == "user") {
                null
            } else {
                service.store.legacyHalt()?.let {
                    SessionVerbs.LegacyHalt(it.code, it.strikes, it.atSeconds)
                }
            }
            send(SessionVerbs.start(intent, choice, startSettings, memory, improve, record, read, bootId, bootSalt, halt))
            if (intent != "user") rt.afterIdleStart()
        } catch (e: Throwable) {
            // A start that fails here is settled so the runtime does not wait on it.
            rt.startDone()
            throw e
        }
    }

    /**
     * The signed catalog verb: the cached catalog, or a fetched one that is first adopted
     * by the network driver.
     */
    suspend fun catalog(): String {
        val state: VerifiedCatalog? = try {
            service.identity.catalog.cachedCatalog() ?: service.identity.catalog.fetchCatalog()
                ?.also { fetched ->
                    service.identity.net?.catalogAdopted(
                        fetched.document,
                        fetched.signature,
                        service.countryCode(),
                    )
                }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine is not reported as a catalog failure. It must come
            // before the broader Exception catch.
            throw e
        } catch (e: ReasonCodeException) {
            // Reason-coded and transport failures mark the control plane failed; other exceptions
            // below only report an unsigned catalog.
            rt.markCpFailed()
            return SessionVerbs.catalog(null, e.code, emptyList(), false, null)
        } catch (e: IOException) {
            rt.markCpFailed()
            return SessionVerbs.catalog(null, transportReason(e), emptyList(), false, null)
        } catch (e: Exception) {
            return SessionVerbs.catalog(null, ReasonCode.CP_CATALOG_UNSIGNED, emptyList(), false, null)
        }
        // A null state, meaning no cached catalog and a null fetch, is reported the same way as an
        // unsigned catalog.
        val document = state?.document?.decodeToString()
            ?: return SessionVerbs.catalog(null, ReasonCode.CP_CATALOG_UNSIGNED, emptyList(), false, null)
        return SessionVerbs.catalog(
            document,
            null,
            emptyList(),
            service.identity.marketMtuLadder(),
            service.identity.placement()?.cc,
        )
    }

    /** The entitlement verb: tier, carrier eligibility and hop limit. */
    suspend fun me(): String {
        val entitlement = service.store.entitlement()
        return SessionVerbs.me(
            (entitlement?.mintTier ?: Tier.FREE).wireValue,
            entitlement?.carrierOk() ?: false,
            entitlement?.maxHops,
        )
    }

    /** The tunnel settings carried by start and choice verbs; read from the store when not given. */
    suspend fun settings(t: TunnelSettings? = null): SessionVerbs.Settings {
        val settings = t ?: service.store.settings()
        return SessionVerbs.Settings(
            settings.killSwitch,
            settings.hopSetting.wireValue,
            settings.autoSwitchOff,
            MeshRoot.wanted(service),
        )
    }

    fun underlay(up: Boolean) { send(SessionVerbs.underlay(up)) }

    /** The underlying network changed: update the roam interface and mesh, reset push flow, notify. */
    fun pathChanged(interfaceName: String) {
        rt.os?.lastRoamInterface = interfaceName
        service.meshRoot?.onUnderlyingNetwork(service.meshUnderlay)
        service.pushFlow.reset()
        send(SessionVerbs.pathChanged())
    }

    fun idle(dozing: Boolean) { send(if (dozing) SessionVerbs.suspend() else SessionVerbs.wake()) }

    /**
     * Settings changed: resync capture and the section config, and resend the choice
     * with the new settings to a session that is not idle.
     */
    fun settingsChanged() = launch {
        val settings = service.store.settings()
        syncCapture(settings)
        rt.section?.config(settings.autoSwitch, settings.hopSetting.isAlways)
        // With no executor or an idle session there is nothing to update; the new settings travel
        // with the next start.
        val snap = rt.executor?.snap ?: return@launch
        if (snap.idle) return@launch
        // The choice falls back in order: the pending choice, then the last location, then smart.
        val choice = pendingChoice ?: service.store.lastLocation() ?: SMART
        send(SessionVerbs.setChoice(choice, settings(settings)))
    }

    /** Sends the capture verb when the setting differs from what was last sent, or when forced. */
    private fun syncCapture(t: TunnelSettings, force: Boolean = false) {
        if (rt.executor == null) return
        val capture = t.captureSession
        if (capture == captureOn && !force) return
        captureOn = capture
        send(SessionVerbs.capture(capture))
    }

    fun catalogAdopted() = launch {
        send(catalog())
        rt.catalogReached()
    }

    fun entitlementChanged() = launch { send(me()) }

    fun capture(on: Boolean) { send(SessionVerbs.capture(on)) }

    /**
     * A push outcome, handled on the owner thread. Outcomes for an attempt other than the
     * installed one are strays; for the installed attempt a terminal outcome revokes and
     * any other reports a low budget.
     */
    fun push(attempt: Int, dialled: Voucher, event: PushEvent) {
        rt.owner.post {
            val live = rt.executor ?: return@post
            val theirs = live.installedAttempt
            // An outcome for any attempt but the installed one is a stray. Only a terminal stray
            // forgets its voucher, and never the voucher the installed slot still uses.
            if (theirs == null || theirs != attempt) {
                if (event.terminal) {
                    // Read on the owner thread before the hop to IO, so the comparison uses the
                    // slot as it was when the outcome arrived.
                    val installed = live.slots.installed?.voucher
                    service.lifecycleScope.launch(Dispatchers.IO) {
                        if (installed != dialled) service.store.forgetVoucher(dialled)
                    }
                }
            } else if (event.terminal) {
                // Set before the revoke verb is sent, so the teardown that follows the revoke
                // discards the key.
                live.slots.discardKeyOnTeardown = true
                live.send(SessionVerbs.pushRevoked(event.code))
            } else {
                live.send(SessionVerbs.pushBudgetLow())
            }
        }
    }

    /** Persists the pending choice as the last location. */
    fun commitChoice() {
        val choice = pendingChoice ?: return
        // Cleared before the write is launched, so a choice is committed at most once.
        pendingChoice = null
        launch { service.store.setLastLocation(choice) }
    }

    fun abandonChoice() { pendingChoice = null }

    internal fun send(verb: String) {
        // When no executor exists the verb is dropped.
        rt.executor?.send(verb)
    }

    private fun launch(block: suspend CoroutineScope.() -> Unit): Job =
        service.lifecycleScope.launch(Dispatchers.IO) { block() }
}

/**
 * Runs [rest], then stands the engine down ([behindEngine]) and runs
 * [wipe], both in a [NonCancellable] context. This happens whether
 * [rest] returned or threw. If [rest] threw, its throwable is rethrown
 * after the wipe.
 */
suspend fun wipeAfterRest(rest: suspend () -> Unit, behindEngine: suspend () -> Unit, wipe: suspend () -> Unit) {
    try {
        rest()
    } catch (e: Throwable) {
        // Catching Throwable includes CancellationException, and NonCancellable lets this
        // suspending cleanup still run after the coroutine is cancelled.
        withContext(NonCancellable) {
            behindEngine()
            wipe()
        }
        // Rethrown unchanged, so a failure or cancellation still reaches the caller after the
        // wipe.
        throw e
    }
    // This sits outside the try, so a throw from this cleanup is not caught and the cleanup does
    // not run a second time.
    withContext(NonCancellable) {
        behindEngine()
        wipe()
    }
}

/**
 * Whether a revoke takes the dialled key. It is false only when no slot
 * is owned and the installed voucher has a public key equal to the
 * dialled one.
 */
fun revokeTakesKey(owned: Boolean, installed: Voucher?, dialled: Voucher): Boolean =
    owned || installed?.skPub.let { it == null || !it.contentEquals(dialled.skPub) }

/**
 * The start gate: a system-initiated start is refused unless data use
 * has been accepted.
 */
fun refusesSystemStart(systemStarted: Boolean, dataUseAccepted: Boolean): Boolean =
    systemStarted && !dataUseAccepted
