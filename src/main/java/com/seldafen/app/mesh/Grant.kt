package com.seldafen.app.mesh

/**
 * A grant view. [pausedReason] carries the pause cause, if any.
 * [exitMemberId]/[exitName] name the grant's exit, when known.
 */
data class Grant(
    val grantId: String,
    val scope: GrantScope,
    val targetMemberId: String?,
    val label: String,
    val state: GrantState,
    val createdAt: Long,
    val endsAt: Long?,
    val maxDevices: Int,
    val deviceCount: Int,
    val usingNow: Boolean,
    val pausedReason: String?,
    val exitMemberId: String?,
    val exitName: String?,
)
