package com.seldafen.tunnel.mesh

import android.content.Context
import com.seldafen.tunnel.identity.TunnelIdentity
import com.seldafen.tunnel.service.TunnelRuntime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Main-process surface of the member mesh: the state the mesh host publishes
 * and the commands sent to it.
 */
object TunnelMesh {

    private val _offered = MutableStateFlow(false)

    /** True while the current account is offered the mesh. */
    val offered: StateFlow<Boolean> = _offered.asStateFlow()

    /** The latest snapshot published by the mesh host, or null. */
    private val _snapshot = MutableStateFlow<MeshSnapshot?>(null)
    val snapshot: StateFlow<MeshSnapshot?> = _snapshot.asStateFlow()

    /**
     * Per-device switch. Defaults OFF; hydrated from the store by [hydrate].
     */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** True while a mesh host is attached. */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * The last membership state name the host reported, or null while none has.
     */
    private val _membership = MutableStateFlow<String?>(null)
    val membership: StateFlow<String?> = _membership.asStateFlow()

    /** Reported by the host; cleared when the host detaches. */
    private val _unreachable = MutableStateFlow(false)
    val unreachable: StateFlow<Boolean> = _unreachable.asStateFlow()

    /** Reported by the host; cleared when the host detaches. */
    private val _syncUp = MutableStateFlow(false)
    val syncUp: StateFlow<Boolean> = _syncUp.asStateFlow()

    /**
     * One-shot replies to commands that carry a `re` id.
     */
    private val _replies = MutableSharedFlow<MeshReply>(extraBufferCapacity = 8)
    val replies: SharedFlow<MeshReply> = _replies.asSharedFlow()

    /**
     * SupervisorJob keeps one failing launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // `volatile`, not locks: written and read from several threads.
    @Volatile internal var identity: TunnelIdentity? = null
    @Volatile internal var appContext: Context? = null

    /**
     * This device's local browse selection, or "unknown" (null + false) before it
     * has been read from the store.
     */
    @Volatile internal var selection: String? = null

    /**
     * Separates "not read yet" from a read selection of null, which means the full fleet.
     */
    @Volatile internal var selectionKnown = false

    /**
     * Report header published by the attached host; dropped when the host detaches.
     */
    @Volatile private var _reportHeader: JsonObject? = null
    val reportHeader: JsonObject? get() = _reportHeader
    fun refreshReportHeader() {
        host?.requestReportHeader()
    }

    internal fun publishReportHeader(header: JsonObject) {
        // A header arriving after the host detached is ignored, so the header stays null until a
        // host attaches again.
        if (host !== null) _reportHeader = header
    }

    internal fun publishUnreachable(value: Boolean) {
        _unreachable.value = value
    }

    internal fun publishSyncUp(value: Boolean) {
        _syncUp.value = value
    }

    internal fun publishMembership(state: String?) {
        _membership.value = state
    }

    /** Publishes a snapshot from the host. */
    internal fun publish(snapshot: MeshSnapshot?) {
        _snapshot.value = snapshot
    }

    /** Publishes a reply to the waiters keyed by its `re`. No-op without collectors. */
    internal fun publish(reply: MeshReply) {
        // tryEmit never suspends. Without collectors the reply is lost. With slow collectors,
        // replies beyond the 8 buffered slots are lost too.
        _replies.tryEmit(reply)
    }

    /**
     * The live mesh host, or null while none is attached.
     */
    @Volatile
    internal var host: MeshHost? = null
        set(value) {
            // The host is stored before `running` flips, so a collector reacting to `running`
            // already sees it.
            field = value
            _running.value = value != null
            // A detached host's last facts must not carry over to the next one.
            if (value == null) {
                _unreachable.value = false
                _syncUp.value = false
                _reportHeader = null
            }
        }

    /** True when dev overrides ([MeshTestHooks]) are present. */
    val devConfigActive: Boolean get() = MeshTestHooks.overrides != null

    /**
     * True when dev overrides are active, or the build contains the mesh and the
     * account is offered it. Entry points hide on it.
     */
    val available: Boolean
        get() = devConfigActive || (buildCanRunMesh && _offered.value)

    /** Build-time gate for the mesh. */
    val buildCanRunMesh: Boolean get() = "AAFE6hmvrc1E/Z4CmagxfU+IxxbGDLwZoLYznsaM2+k=".isNotEmpty()

    /**
     * Loads the identity and the stored offer, switch and selection. Inert when the
     * build has no mesh and no dev overrides are present. Safe to call repeatedly.
     */
    fun hydrate(context: Context) {
        // Without the build gate or dev overrides, neither appContext nor identity is set, so
        // setEnabled and leave stay inert.
        if (!buildCanRunMesh && !devConfigActive) return
        val app = context.applicationContext ?: return
        appContext = app
        scope.launch {
            val id = TunnelIdentity.of(app)
            identity = id
            // Dev overrides force the published offer to true.
            _offered.value = id.mesh.offered() || devConfigActive
            _enabled.value = id.mesh.isOn()
            // Read only once: a selection made this session is newer.
            if (!selectionKnown) {
                selection = id.mesh.selection()
                selectionKnown = true
            }
        }
    }

    /**
     * Records the account's mesh offer ([MeshWire.offersMesh]) from a response body
     * and persists it.
     */
    internal fun recordMe(context: Context, body: String) {
        // Gated on the build only, unlike hydrate, which also runs when dev overrides are present.
        if (!buildCanRunMesh) return
        // A null result from offersMesh leaves both the flow and the store untouched.
        MeshWire.offersMesh(body)?.let { offered ->
            // Dev overrides floor the offer.
            _offered.value = offered || devConfigActive
            // The stored value keeps the real offer.
            context.applicationContext?.let { app ->
                scope.launch {
                    val id = TunnelIdentity.of(app)
                    identity = id
                    // Persists the raw offer, not the value floored by dev overrides.
                    id.mesh.setOffered(offered)
                }
            }
        }
    }

    /**
     * Whether the store's switch is on and the stored offer holds (or dev overrides
     * are active).
     */
    internal suspend fun switchedOn(store: MeshStore): Boolean =
        store.isOn() && (store.offered() || devConfigActive)

    /**
     * Flips the per-device switch, persists it and starts or stops the mesh.
     */
    fun setEnabled(on: Boolean) {
        // Does nothing until hydrate has loaded the identity; the switch flow stays unchanged.
        val id = identity ?: return
        if (!available) return
        // The flow updates at once; the store is written later on the IO scope.
        _enabled.value = on
        scope.launch {
            id.mesh.setOn(on)
            val app = appContext ?: return@launch
            if (on) {
                id.mesh.keysOrCreate()
                id.ensureMeshCredential()
                TunnelRuntime.startMesh(app)
            } else {
                // A stale selection must not outlive switching off.
                selection = null
                id.mesh.setSelection(null)
                // Sent before stopMesh so the host receives mesh_off while it is still attached.
                host?.input("""{"k":"mesh_off"}""")
                if (host != null) TunnelRuntime.stopMesh(app)
            }
        }
    }

    /** Tells the host to leave, forgets the selection and switches off at once, then
     *  wipes the mesh keys, persists the switch off and stops the mesh. */
    fun leave() {
        // Captured once, so the delay below applies only when the leave line was handed to a host.
        val running = host
        running?.input(LEAVE)
        // Runs before the identity check, so the switch shows off even when identity has not
        // loaded yet.
        forgotten()
        val id = identity ?: return
        scope.launch {
            // Let the leave line reach the host before the wipe.
            if (running != null) delay(LEAVE_SEND_MS)
            // With no stored keys this returns before the switch is persisted off and before the
            // mesh is stopped.
            if (id.mesh.keys() == null) return@launch
            id.mesh.wipe()
            id.mesh.setOn(false)
            val app = appContext ?: return@launch
            // Re-read after the delay: the mesh is stopped only if a host is still attached.
            if (host != null) TunnelRuntime.stopMesh(app)
        }
    }

    /**
     * Forgets the selection and turns the switch off locally, without sending anything.
     */
    internal fun forgotten() {
        // Marked known so a later hydrate does not restore the stored selection.
        selection = null
        selectionKnown = true
        _enabled.value = false
    }

    /**
     * Approves/refuses a pending member.
     */
    fun approveMember(memberId: String) = send(
        buildJsonObject {
            put("k", "approve_member")
            put("member", memberId)
        }.toString(),
    )

    fun refuseMember(memberId: String) = send(
        buildJsonObject {
            put("k", "refuse_member")
            put("member", memberId)
        }.toString(),
    )

    /**
     * Sets this device's name, public-name flag and exit toggle. Omitted fields
     * travel as omitted keys.
     */
    fun setSelf(
        name: String? = null,
        publicName: Boolean? = null,
        exitOn: Boolean? = null,
    ) {
        send(
            buildJsonObject {
                put("k", "set_self")
                name?.let { put("name", it) }
                publicName?.let { put("public_name", it) }
                exitOn?.let { put("exit_on", it) }
            }.toString(),
        )
    }

    /** Sends the device order. */
    fun setOrder(order: List<String>) {
        send(
            buildJsonObject {
                put("k", "order")
                put("order", JsonArray(order.map(::JsonPrimitive)))
            }.toString(),
        )
    }

    fun revokeGrant(grantId: String) = send(
        buildJsonObject {
            put("k", "grant_revoke")
            put("grant_id", grantId)
        }.toString(),
    )

    fun leaveGrant(grantId: String) = send(
        buildJsonObject {
            put("k", "grant_leave")
            put("grant_id", grantId)
        }.toString(),
    )

    fun approveGrant(grantId: String) = send(
        buildJsonObject {
            put("k", "grant_approve")
            put("grant_id", grantId)
        }.toString(),
    )

    /** Cancels this device's own standing invite. */
    fun cancelInvite(grantId: String) = send(
        buildJsonObject {
            put("k", "invite_cancel")
            put("grant_id", grantId)
        }.toString(),
    )

    /** Stops sharing the given exit. */
    fun stopSharing(exitMember: String) = send(
        buildJsonObject {
            put("k", "stop_sharing")
            put("exit_member", exitMember)
        }.toString(),
    )

    /**
     * Asks the host to create an invite. [days] is clamped to 1..[MAX_INVITE_DAYS]
     * (absent means the maximum) and [maxDevices] to 1..10. Returns the `re` under
     * which the reply arrives.
     */
    fun createInvite(
        exitMember: String,
        scope: String,
        days: Int?,
        label: String? = null,
        maxDevices: Int = DEFAULT_MAX_DEVICES,
    ): Int {
        val re = nextRe()
        send(
            buildJsonObject {
                put("k", "invite_create")
                put("re", re)
                put("exit_member", exitMember)
                put("scope", scope)
                // A null [days] becomes 365. Other values are clamped: 0 becomes 1 and 400 becomes
                // 365.
                put("days", (days ?: MAX_INVITE_DAYS).coerceIn(1, MAX_INVITE_DAYS))
                // Clamped: 0 becomes 1 and 25 becomes 10.
                put("max_devices", maxDevices.coerceIn(1, 10))
                putJsonArray("label_boxes") {}
                // A null or blank label such as "  " leaves the key out.
                label?.takeIf { it.isNotBlank() }?.let { put("label", it) }
            }.toString()
        )
        return re
    }

    /**
     * Redeems an invite by [code] and/or [secret]. Returns the `re` under which the
     * reply arrives.
     */
    fun acceptInvite(code: String? = null, secret: String? = null): Int {
        val re = nextRe()
        send(
            buildJsonObject {
                put("k", "invite_accept")
                put("re", re)
                putJsonObject("redeem") {
                    code?.let { put("code", it) }
                    secret?.let { put("secret", it) }
                }
            }.toString()
        )
        return re
    }

    private val reSeq = AtomicInteger()
    /**
     * Wraps to 1 after Int.MAX_VALUE, so ids are never 0 or negative. The first id is 1, and
     * 2147483647 is followed by 1.
     */
    private fun nextRe(): Int = reSeq.updateAndGet { if (it == Int.MAX_VALUE) 1 else it + 1 }

    fun selectOwn(memberId: String) =
        select("own:$memberId") {
            buildJsonObject {
                put("k", "select_own")
                put("member", memberId)
            }.toString()
        }

    fun selectShared(grantId: String) =
        select("shared:$grantId") {
            buildJsonObject {
                put("k", "select_shared")
                put("grant_id", grantId)
            }.toString()
        }

    /** Returns the browse selection to the full fleet. */
    fun useFleet() = select(null) { """{"k":"use_fleet"}""" }

    private fun select(remembered: String?, wire: () -> String) {
        // Updated in memory before the store write, so readers see the new selection immediately.
        selection = remembered
        selectionKnown = true
        // Persist off the calling thread.
        identity?.let { id -> scope.launch { id.mesh.setSelection(remembered) } }
        send(wire())
        // A concrete selection starts the mesh when it is switched on but not running.
        val app = appContext
        // useFleet passes null and so never starts the mesh.
        if (remembered != null && host == null && app != null && _enabled.value) {
            TunnelRuntime.startMesh(app)
        }
    }

    private fun send(cmd: String) {
        // Without an attached host the command is dropped, not queued. A `re` returned by
        // createInvite or acceptInvite then never gets a reply.
        host?.input(cmd)
    }

    private const val LEAVE = """{"k":"set_self","leave":true}"""

    /** How long after the leave command the wipe waits. */
    private const val LEAVE_SEND_MS = 1500L
    private const val MAX_INVITE_DAYS = 365
    private const val DEFAULT_MAX_DEVICES = 3

    const val EXTRA_OPEN = "com.seldafen.tunnel.extra.MESH_OPEN"

    const val EXTRA_OPEN_ADDR = "com.seldafen.tunnel.extra.MESH_OPEN_ADDR"

    /** Open targets for [EXTRA_OPEN]. */
    const val OPEN_SHARING = "sharing"

    const val OPEN_LOCATIONS = "locations"

    const val OPEN_DEVICES = "devices"

    const val EXTRA_INPUT = "input"

    const val ACTION_MESH_INPUT = "com.seldafen.tunnel.MESH_INPUT"
}
