/*
 * Holds one grant row, used for both outgoing and incoming snapshot grants; device counts and
 * creation time default to zero.
 */
package com.seldafen.tunnel.mesh

data class MeshSnapshotGrant(
    val grantId: String,
    val exitMember: String,
    val name: String?,
    val scope: String,
    val state: String,
    val endsAt: Long?,
    val label: String? = null,
    val devices: Int = 0,
    val maxDevices: Int = 0,
    val createdAt: Long = 0L,
)
