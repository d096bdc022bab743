package com.seldafen.tunnel.mesh

/**
 * A snapshot of the mesh: members, pending requests, grants in both directions
 * and outstanding invites.
 */
data class MeshSnapshot(
    val members: List<MeshSnapshotMember>,
    val pending: List<MeshSnapshotPending>,
    val grantsOut: List<MeshSnapshotGrant>,
    val grantsIn: List<MeshSnapshotGrant>,
    /** Ids in preference order. */
    val order: List<String>,
    /** The exit this device's traffic flows through, if any. */
    val activeExit: String?,
    val mode: MeshMode,
    val caps: MeshCaps = MeshCaps(),
    /** Outstanding invite grants. */
    val invitesOut: List<MeshSnapshotInvite> = emptyList(),
    /** Relay requests are refused until this time, when set. */
    val relayRefusedUntil: Long? = null,
) {
    /** This node's own row, when listed. */
    val self: MeshSnapshotMember?
        get() = members.firstOrNull { it.isSelf }

    /** Display name lookup: member.name → grants_in[].name → "Device". */
    fun nameOf(memberId: String): String =
        members.firstOrNull { it.memberId == memberId }?.name
            ?: grantsIn.firstOrNull { it.exitMember == memberId }?.name
            ?: "Device"
}
