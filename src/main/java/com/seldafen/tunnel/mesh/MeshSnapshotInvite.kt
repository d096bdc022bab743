/*
 * Holds one outstanding invite grant; only the label may be null.
 */
package com.seldafen.tunnel.mesh

data class MeshSnapshotInvite(
    val grantId: String,
    val exitMember: String,
    val scope: String,
    val label: String?,
    val maxDevices: Int,
    val createdAt: Long,
    val expiresAt: Long,
)
