package com.seldafen.app.mesh

import android.content.Context
import android.os.Build
import com.seldafen.tunnel.mesh.MeshMode
import com.seldafen.tunnel.mesh.MeshReply
import com.seldafen.tunnel.mesh.MeshSnapshot
import com.seldafen.tunnel.mesh.MeshSnapshotGrant
import com.seldafen.tunnel.mesh.MeshSnapshotInvite
import com.seldafen.tunnel.mesh.TunnelMesh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The production [MeshRepository].
 *
 *  * *Commands* are forwarded to [com.seldafen.tunnel.mesh.TunnelMesh].
 *  * *State* folds `TunnelMesh`'s live flows into the one view model:
 *    the enabled flag, the `offered` signal, the latest
 *    [com.seldafen.tunnel.mesh.MeshSnapshot], the membership, reachability,
 *    sync state and a locally-owned `publicName` flag.
 *
 * `self.publicName` from the snapshot wins over the local flag when present
 * ([resolvePublicName]).
 */
object TunnelMeshRepository : MeshRepository {
    /**
     * SupervisorJob keeps one failed child, such as a snapshot collector, from cancelling the
     * scope and stopping the [state] sharing with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Local publicName flag, used while the snapshot doesn't name one. Written by [setPublicName]
    // and joined into [state] so a toggle shows at once.
    private val publicNameSet = MutableStateFlow(false)

    // Feeds every snapshot to a [SelfNaming] that defaults the device name to its model.
    fun startCapabilities(context: Context) {
        // Blank models fall back to "Android". For example, "  Pixel 7 " becomes "Pixel 7", and
        // longer models are cut to 32 characters.
        val naming =
            SelfNaming(
                name = {
                    Build.MODEL
                        .trim()
                        .take(32)
                        .ifEmpty { "Android" }
                },
                send = { TunnelMesh.setSelf(name = it) },
            )
        // Each call launches another collector that runs for the life of [scope].
        scope.launch { TunnelMesh.snapshot.collect { naming.see(it) } }
    }

    /**
     * combine emits only after every source has emitted once, so until then subscribers see EMPTY.
     * Eagerly starts collecting the TunnelMesh flows when this object is first used.
     */
    override val state: StateFlow<MeshUiState> =
        combine(
            TunnelMesh.enabled,
            TunnelMesh.offered,
            TunnelMesh.snapshot,
            TunnelMesh.membership,
            publicNameSet,
        ) { on, offered, snapshot, membership, publicNameValue ->
            Inputs(on && offered, snapshot, membership, resolvePublicName(snapshot?.self?.publicName, publicNameValue))
        }.combine(TunnelMesh.unreachable) { inputs, unreachable -> inputs to unreachable }
            .combine(TunnelMesh.syncUp) { (inputs, unreachable), syncUp ->
                // This device's publicName is overridden with the resolved value: the snapshot's
                // `self.publicName` when present, else the local flag.
                val base = fold(inputs.on, inputs.snapshot, inputs.membership, unreachable = unreachable, syncUp = syncUp)
                // Only the member flagged isThisDevice is rewritten. The `self` field keeps what
                // [fold] built.
                base.copy(
                    members = base.members.map { member ->
                        if (member.isThisDevice) member.copy(publicName = inputs.publicName) else member
                    },
                )
            }
            .stateIn(scope, SharingStarted.Eagerly, MeshUiState.EMPTY)

    override val replies: Flow<MeshReply>
        get() = TunnelMesh.replies

    override fun setMeshOn(on: Boolean) {
        TunnelMesh.setEnabled(on)
    }

    override fun setExitOn(on: Boolean) {
        TunnelMesh.setSelf(exitOn = on)
    }

    /**
     * If the snapshot already names a publicName, it wins over this flag. A toggle then shows only
     * once the snapshot reflects it.
     */
    override fun setPublicName(on: Boolean) {
        // The local flag updates at once; the tunnel is told as well.
        publicNameSet.value = on
        TunnelMesh.setSelf(publicName = on)
    }

    override fun approveMember(memberId: String) = TunnelMesh.approveMember(memberId)

    override fun refuseMember(memberId: String) = TunnelMesh.refuseMember(memberId)

    override fun setExitOrder(order: List<String>) = TunnelMesh.setOrder(order)

    override fun useExit(memberId: String) = TunnelMesh.selectOwn(memberId)

    override fun useSharedExit(grantId: String) = TunnelMesh.selectShared(grantId)

    override fun revokeGrant(grantId: String) = TunnelMesh.revokeGrant(grantId)

    override fun leaveGrant(grantId: String) = TunnelMesh.leaveGrant(grantId)

    override fun stopSharing(exitMemberId: String) = TunnelMesh.stopSharing(exitMemberId)

    override fun enterCode(code: String): Int = TunnelMesh.acceptInvite(code = code)

    override fun useFleet() = TunnelMesh.useFleet()

    /**
     * Any scope other than DEVICE is sent as "exit". days and label are passed through unchanged,
     * null included.
     */
    override fun createInvite(exitMemberId: String, scope: GrantScope, days: Int?, label: String?): Int =
        TunnelMesh.createInvite(exitMemberId, if (scope == GrantScope.DEVICE) "device" else "exit", days, label)

    /**
     * This uses the same TunnelMesh call as [enterCode], with the value passed as `secret` instead
     * of `code`.
     */
    override fun acceptLink(secret: String): Int = TunnelMesh.acceptInvite(secret = secret)

    override fun approveGrant(grantId: String) = TunnelMesh.approveGrant(grantId)

    override fun cancelInvite(grantId: String) = TunnelMesh.cancelInvite(grantId)

    /**
     * Carries the first five-flow result through the later combines. The typed combine overloads
     * take at most five flows.
     */
    private data class Inputs(val on: Boolean, val snapshot: MeshSnapshot?, val membership: String?, val publicName: Boolean)

    /** Placeholder self shown while syncing or before admission. */
    private val SYNCING_SELF = MeshSelf("", "", "", "", MemberState.ADMITTED, 0, 0)

    /**
     * Resolve the rendered `publicName`: the snapshot's `self.publicName` when it
     * names one, else the local flag.
     */
    internal fun resolvePublicName(fromSnapshot: Boolean?, local: Boolean): Boolean = fromSnapshot ?: local

    fun fold(
        on: Boolean,
        snapshot: MeshSnapshot?,
        membership: String? = null,
        nowSeconds: Long = System.currentTimeMillis() / 1000,
        // Defaults: reachable and up.
        unreachable: Boolean = false,
        syncUp: Boolean = true,
    ): MeshUiState {
        // Off or not offered hides everything, even a pending membership. The membership checks
        // come before the snapshot check, so pending or refused shows with no snapshot at all.
        if (!on) return MeshUiState.EMPTY
        // A pending or refused membership shows a placeholder self and no snapshot.
        if (membership == "pending") {
            return MeshUiState.EMPTY.copy(
                syncState = SyncState.SYNCED,
                self = SYNCING_SELF.copy(state = MemberState.PENDING),
            )
        }
        if (membership == "refused") {
            return MeshUiState.EMPTY.copy(
                syncState = SyncState.SYNCED,
                self = SYNCING_SELF.copy(state = MemberState.REFUSED),
            )
        }
        if (snapshot == null) {
            // No snapshot yet: still syncing (or unreachable).
            return MeshUiState.EMPTY.copy(
                syncState = if (unreachable) SyncState.UNREACHABLE else SyncState.SYNCING,
                self = SYNCING_SELF,
            )
        }
        val snapSelf = snapshot.self
        if (snapSelf == null && membership == null) {
            // No self in the snapshot and no membership decided: stay syncing.
            return MeshUiState.EMPTY.copy(
                syncState = if (unreachable) SyncState.UNREACHABLE else SyncState.SYNCING,
                self = SYNCING_SELF,
            )
        }
        // Without a self in the snapshot, show a pending placeholder.
        val self = if (snapSelf == null) {
            // A decided membership that is neither "pending" nor "refused", with no self in the
            // snapshot, also lands here.
            SYNCING_SELF.copy(state = MemberState.PENDING)
        } else {
            // A null dnsName gives an empty list, so both name fields become "". For "a.b.c" the
            // second argument gets "b" and the third gets "a".
            val parts = snapSelf.dnsName?.split('.').orEmpty()
            MeshSelf(
                snapSelf.memberId,
                parts.getOrNull(1).orEmpty(),
                parts.getOrNull(0).orEmpty(),
                snapSelf.meshAddr,
                MemberState.ADMITTED,
                0,
                0,
            )
        }

        // Once a snapshot exists, `unreachable` is ignored and only syncUp decides SYNCED or
        // STALE. Every member gets exitPausedReasonId = null and sameNet = false, and a null
        // publicName reads as false.
        return MeshUiState(
            syncState = if (syncUp) SyncState.SYNCED else SyncState.STALE,
            self = self,
            members = snapshot.members.map { m ->
                MeshMember(
                    memberId = m.memberId,
                    name = m.name,
                    dns = m.dnsName?.substringBefore('.').orEmpty(),
                    addr4 = m.meshAddr,
                    kind = deviceKindFromWire(m.kind),
                    publicName = m.publicName ?: false,
                    exitOn = m.exitOn,
                    online = m.online,
                    exitPausedReasonId = null,
                    usingNow = m.usingNow,
                    isThisDevice = m.isSelf,
                    sameNet = false,
                    joinedAt = m.joinedAt,
                    verdict = PeerVerdict.fromWire(m.verdict),
                )
            },
            pending = snapshot.pending.map { p ->
                PendingMember(memberId = p.memberId, name = p.name)
            },
            exitOrder = snapshot.order,
            grantsIShare = snapshot.grantsOut.map { g: MeshSnapshotGrant ->
                g.toModel(exitName = snapshot.nameOf(g.exitMember), nowSeconds = nowSeconds)
            },
            // Ended grants are dropped.
            grantsSharedWithMe = snapshot.grantsIn
                .filter { it.state != "ended" }
                .map { it.toModel(exitName = it.name, nowSeconds = nowSeconds) },
            // The active exit, only in exit mode.
            activeExit = snapshot.activeExit?.takeIf { snapshot.mode == MeshMode.EXIT },
            // invites authored and not yet accepted.
            invitesOut = snapshot.invitesOut.map { i: MeshSnapshotInvite ->
                PendingInvite(
                    grantId = i.grantId,
                    exitMemberId = i.exitMember,
                    exitName = snapshot.nameOf(i.exitMember),
                    label = i.label.orEmpty(),
                    maxDevices = i.maxDevices,
                    createdAt = i.createdAt,
                    expiresAt = i.expiresAt,
                )
            },
            relayRefusedUntil = snapshot.relayRefusedUntil,
        )
    }

    /**
     * Any scope other than "device" maps to EXIT. An unknown state is EXPIRED when endsAt is at or
     * before now, else ENDED. For example, endsAt 100 with now 100 is EXPIRED, and a null endsAt
     * is ENDED.
     */
    private fun MeshSnapshotGrant.toModel(exitName: String?, nowSeconds: Long): Grant =
        Grant(
            grantId,
            if (scope == "device") GrantScope.DEVICE else GrantScope.EXIT,
            exitMember,
            label.orEmpty(),
            when (state) {
                "active" -> GrantState.ACTIVE
                "pending" -> GrantState.PENDING
                "paused" -> GrantState.PAUSED
                else -> endsAt.let { if (it != null && it <= nowSeconds) GrantState.EXPIRED else GrantState.ENDED }
            },
            createdAt,
            endsAt,
            maxDevices,
            devices,
            false,
            null,
            exitMember,
            exitName,
        )

    /** The active own exit, only when exit mode is committed. */
    fun exitInUse(snapshot: MeshSnapshot?): String? =
        snapshot?.takeIf { it.mode == MeshMode.EXIT }?.activeExit?.let(snapshot::nameOf)
}
