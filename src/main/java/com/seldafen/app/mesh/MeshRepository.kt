package com.seldafen.app.mesh

import com.seldafen.tunnel.mesh.MeshReply
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** Mesh operations and state for the UI. Optional operations default to no-ops. */
interface MeshRepository {
    /** The current mesh UI state. */
    val state: StateFlow<MeshUiState>

    fun setMeshOn(on: Boolean)

    /** Whether this device offers its own exit. */
    fun setExitOn(on: Boolean)

    fun setPublicName(on: Boolean)

    /** Sets the exit priority order. */
    fun setExitOrder(order: List<String>)

    /** Approves a pending member. */
    fun approveMember(memberId: String)

    /** Refuses a pending member. */
    fun refuseMember(memberId: String)

    /**
     * This default does nothing, so implementations override only the operations they support.
     * Calls to the others have no effect.
     */
    fun useExit(memberId: String) {}

    fun useFleet() {}

    fun useSharedExit(grantId: String) {}

    /** Creates an invite for [exitMemberId]'s exit; returns a result code (0 by default). */
    fun createInvite(exitMemberId: String, scope: GrantScope, days: Int?, label: String? = null): Int = 0

    /**
     * This is a no-op by default and gives no sign of whether sharing actually stopped.
     */
    fun stopSharing(exitMemberId: String) {}

    /** Accepts a pasted invite code; returns a result code (0 by default). */
    fun enterCode(code: String): Int = 0

    /** Redeems a link secret; returns a result code (0 by default). */
    fun acceptLink(secret: String): Int = 0

    /**
     * The grant operations also default to no-ops, so an unsupported cancel, revoke, approve or
     * leave does nothing and reports nothing.
     */
    fun cancelInvite(grantId: String) {}

    fun revokeGrant(grantId: String) {}

    fun approveGrant(grantId: String) {}

    fun leaveGrant(grantId: String) {}

    /** Replies from the mesh; empty by default. */
    val replies: Flow<MeshReply>
        get() = emptyFlow()
}
