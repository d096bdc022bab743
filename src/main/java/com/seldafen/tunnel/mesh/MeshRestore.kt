package com.seldafen.tunnel.mesh

import android.content.Context
import android.os.SystemClock
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.net.BootReceiver
import com.seldafen.tunnel.net.bootShouldConnect
import com.seldafen.tunnel.net.checkPrepare
import com.seldafen.tunnel.net.PrepareOutcome
import com.seldafen.tunnel.net.UnderlayRoute
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Brings the mesh back after the process was killed. What comes back is
 * answered by the core's `any.mesh_restore` door.
 *
 * - [atLaunch]/[atStart]: the process starts, the runtime awaits its store
 *   hydration, and the door decides what comes back (`none` too).
 * - [restore]: the consent gate and the actual start.
 */
object MeshRestore {

    private const val TAG = "NE"

    /** What the door said to start. */
    enum class Restore {
        NONE,
        DEVICES_ONLY,
        FLEET,
    }

    /**
     * Everything the decision reads, gathered by the trigger.
     */
    data class Facts(
        val meshWanted: Boolean,
        val meshStopped: Boolean,
        val fleetWanted: Boolean,
        val bootRestoresFleet: Boolean,
        val tunnelUp: Boolean,
        val prepared: Boolean,
        val dataUseAccepted: Boolean,
        val location: String?,
    )

    /**
     * The decider. Builds the request by hand; the answer decodes with
     * [Registry.parser]. Door unusable or failing → [Restore.NONE]
     * (never a fabricated start).
     */
    fun decide(
        facts: Facts,
        restoredAgoMs: Long? = null,
        door: (String) -> String? = { FvpnDoor.call("any.mesh_restore", it) },
    ): Restore {
        val request = buildJsonObject {
            put("mesh_wanted", facts.meshWanted)
            put("mesh_stopped", facts.meshStopped)
            put("fleet_wanted", facts.fleetWanted)
            put("boot_restores_fleet", facts.bootRestoresFleet)
            put("tunnel_up", facts.tunnelUp)
            // The elapsed time is clamped at zero, because both now and restoredAgo are
            // injectable. For example, restoredAt 5000 with now 3000 sends 0 rather than -2000.
            if (restoredAgoMs != null) put("restored_ago_ms", restoredAgoMs.coerceAtLeast(0L))
        }
        val answer: JsonObject? = try {
            door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag(TAG).w("registry: %s failed err=%s", "any.mesh_restore", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag(TAG).w("registry: %s failed err=%s", "any.mesh_restore", e.javaClass.simpleName)
            null
        }
        // A missing answer, a missing key or any unrecognised value means NONE.
        return when (answer?.get("restore")?.jsonPrimitive?.content) {
            "devices_only" -> Restore.DEVICES_ONLY
            "fleet" -> Restore.FLEET
            else -> Restore.NONE
        }
    }

    /** Runs at most once per process. */
    private val launched = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Monotonic time of the last consented restore. */
    @Volatile
    private var restoredAt: Long? = null

    /**
     * compareAndSet gives true to exactly one caller, even under concurrent calls. The flag
     * parameter lets tests use a fresh one.
     */
    internal fun claimLaunch(flag: AtomicBoolean = launched): Boolean = flag.compareAndSet(false, true)

    /** Runs [atStart] once per process in the background. */
    fun atLaunch(context: Context) {
        if (!claimLaunch()) return
        // Only the application context is captured, so the background job never holds the caller's
        // context.
        val appContext = context.applicationContext
        scope.launch { atStart(appContext, "launch") }
    }

    /**
     * The mesh trigger: gather intent + consent + tunnel facts, then decide,
     * consent-gate and start through [restore].
     */
    suspend fun atStart(context: Context, why: String): Restore {
        val appContext = context.applicationContext
        val store = TunnelStore(sharedTunnelDataStore(appContext))
        // Wait for hydration first, so the store reads and the runtime status used for tunnelUp
        // reflect restored state.
        TunnelRuntime.awaitHydrated()
        val location = store.lastLocation()
        val dataUse = store.dataUseAccepted()
        return restore(
            facts = Facts(
                meshWanted = MeshRoot.wanted(appContext),
                meshStopped = stoppedInVpnSettings(store.lastFailure()?.code),
                fleetWanted = !store.autoConnectSuppressed(),
                bootRestoresFleet = BootReceiver.isEnabled(appContext) &&
                    bootShouldConnect(dataUse, location),
                tunnelUp = TunnelRuntime.status.value != TunnelHostStatus.DISCONNECTED ||
                    UnderlayRoute.process.isLive,
                prepared = checkPrepare(appContext) == PrepareOutcome.Ready,
                dataUseAccepted = dataUse,
                location = location,
            ),
            starts = object : Starts {
                override fun devicesOnly() {
                    TunnelRuntime.startMesh(appContext)
                }
                override fun fleet(location: String) {
                    TunnelRuntime.connect(appContext, location)
                }
            },
            why = why,
        )
    }

    /** Where a restored mesh actually starts — the service runtime. */
    interface Starts {
        fun devicesOnly()
        fun fleet(location: String)
    }

    /**
     * Decide, consent-gate and start: nothing starts unless the VPN
     * permission is granted and data use is accepted. The time since the
     * last restore goes to the door; a missing timestamp sends none.
     * Injectable for tests.
     */
    fun restore(
        facts: Facts,
        starts: Starts,
        why: String,
        now: Long = SystemClock.elapsedRealtime(),
        restoredAgo: Long? = restoredAt?.let { now - it },
        door: (String) -> String? = { FvpnDoor.call("any.mesh_restore", it) },
    ): Restore {
        val what = decide(facts, restoredAgo, door)
        if (what == Restore.NONE) return what // silence — no work, no record
        // A held restore reports NONE to the caller even though the door asked for a start. The
        // VPN permission check is logged ahead of data use.
        if (!facts.prepared || !facts.dataUseAccepted) {
            Timber.tag(TAG).i(
                "mesh: restore held why=%s reason=%s",
                why,
                if (!facts.prepared) "consent" else "data_use",
            )
            return Restore.NONE
        }
        when (what) {
            // When the location is null, a fleet answer falls back to starting devices only. With
            // a location, fleet returns Unit, which is non-null, so the elvis branch never runs as
            // well.
            Restore.FLEET -> facts.location?.let(starts::fleet)
                ?: starts.devicesOnly()
            Restore.DEVICES_ONLY -> starts.devicesOnly()
            Restore.NONE -> Unit
        }
        // The timestamp is recorded only after something actually started. Held or NONE answers
        // leave it alone, so the door's restored_ago_ms always measures from the last real start.
        restoredAt = now
        Timber.tag(TAG).i("mesh: restored why=%s what=%s", why, what.name.lowercase())
        return what
    }
}
