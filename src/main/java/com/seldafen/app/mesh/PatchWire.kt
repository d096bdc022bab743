/*
 * Serializable patch record where only t is required; counters default to zero, lists to empty.
 */
package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key members_removed fills membersRemoved.
 */
@Serializable
data class PatchWire(
    val t: String,
    val generation: Long = 0,
    val base: Long = 0,
    val members: List<PatchMemberWire> = emptyList(),
    @SerialName("members_removed") val membersRemoved: List<String> = emptyList(),
    val pending: List<PatchPendingWire> = emptyList(),
    val order: List<String> = emptyList(),
)
