/*
 * Carries one outstanding invite's grant and exit member ids, optional exit name, device cap and
 * two timestamps.
 */
package com.seldafen.app.mesh

data class PendingInvite(
    val grantId: String,
    val exitMemberId: String,
    val exitName: String?,
    val label: String,
    val maxDevices: Int,
    val createdAt: Long,
    val expiresAt: Long
)
