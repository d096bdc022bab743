/*
 * Pairs a pending member's id with its name; both are required and non-null.
 */
package com.seldafen.app.mesh

data class PendingMember(
    val memberId: String,
    val name: String
)
