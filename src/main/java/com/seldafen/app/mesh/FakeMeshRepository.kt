/*
 * Gives tests a MeshRepository whose state changes only through push or through its own writes,
 * all of which replace the value of one MutableStateFlow. useExit, useSharedExit, revokeGrant,
 * leaveGrant, stopSharing, enterCode, useFleet, createInvite, acceptLink, approveGrant,
 * cancelInvite and setMeshOn append a "name:argument" string to calls. Approvals, refusals and
 * exit orders go to their own lists instead. Replies are emitted by hand into answers.
 */
package com.seldafen.app.mesh

import com.seldafen.tunnel.mesh.MeshReply
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** State driven by hand. Writes are recorded so a test asserts the call that left the room. */
internal class FakeMeshRepository(initial: MeshUiState = MeshUiState.EMPTY) : MeshRepository {

    private val flow = MutableStateFlow(initial)
    override val state: StateFlow<MeshUiState> = flow

    /**
     * replay = 1 keeps the latest reply, so a collector that subscribes after a test emits still
     * receives it.
     */
    val answers = MutableSharedFlow<MeshReply>(replay = 1)
    override val replies: Flow<MeshReply> = answers

    val calls = mutableListOf<String>()
    val approvedCalls = mutableListOf<String>()
    val refusedCalls = mutableListOf<String>()
    val exitOrderCalls = mutableListOf<List<String>>()
    /**
     * Shared by enterCode, createInvite and acceptLink, and starts at 0, so the first request
     * number across them is 1.
     */
    private var lastRe = 0

    /** Replace the state, as if the tunnel had reported it. */
    fun push(state: MeshUiState) { flow.value = state }

    override fun useExit(memberId: String) { calls += "useExit:$memberId" }
    override fun useSharedExit(grantId: String) { calls += "useSharedExit:$grantId" }
    override fun revokeGrant(grantId: String) { calls += "revokeGrant:$grantId" }
    override fun leaveGrant(grantId: String) { calls += "leaveGrant:$grantId" }
    override fun stopSharing(exitMemberId: String) { calls += "stopSharing:$exitMemberId" }
    // Returns a new request number on every call.
    override fun enterCode(code: String): Int {
        calls += "enterCode:$code"
        return ++lastRe
    }
    override fun useFleet() { calls += "useFleet" }
    override fun createInvite(
        exitMemberId: String,
        scope: GrantScope,
        days: Int?,
        label: String?,
    ): Int {
        // The label part is appended only when label is non-null: createInvite("m1", scope, 7,
        // null) records createInvite:m1:<scope>:7, and a null days prints as "null".
        calls += "createInvite:$exitMemberId:$scope:$days${label?.let { ":$it" }.orEmpty()}"
        return ++lastRe
    }
    override fun acceptLink(secret: String): Int {
        calls += "acceptLink:$secret"
        return ++lastRe
    }
    override fun approveGrant(grantId: String) { calls += "approveGrant:$grantId" }
    override fun cancelInvite(grantId: String) { calls += "cancelInvite:$grantId" }
    override fun setMeshOn(on: Boolean) {
        calls += "setMeshOn:$on"
        // Turning the mesh off resets the state to EMPTY, while turning it on leaves the current
        // state as it is.
        flow.value = if (on) flow.value else MeshUiState.EMPTY
    }
    override fun setExitOn(on: Boolean) {
        // Only members flagged isThisDevice get the new exitOn, and the others pass through
        // unchanged; nothing is added to calls.
        flow.value = flow.value.copy(members = flow.value.members.map { if (it.isThisDevice) it.copy(exitOn = on) else it })
    }
    override fun setPublicName(on: Boolean) {
        flow.value = flow.value.copy(members = flow.value.members.map { if (it.isThisDevice) it.copy(publicName = on) else it })
    }
    override fun approveMember(memberId: String) {
        approvedCalls += memberId
        // Drops every pending entry with this memberId, so an unknown id leaves pending unchanged.
        flow.value = flow.value.copy(pending = flow.value.pending.filterNot { it.memberId == memberId })
    }
    override fun refuseMember(memberId: String) {
        refusedCalls += memberId
        flow.value = flow.value.copy(pending = flow.value.pending.filterNot { it.memberId == memberId })
    }
    // Recorded, and applied as given.
    override fun setExitOrder(order: List<String>) {
        exitOrderCalls.add(order)
        flow.value = flow.value.copy(exitOrder = order)
    }
}
