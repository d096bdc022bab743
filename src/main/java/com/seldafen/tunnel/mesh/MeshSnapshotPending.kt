/*
 * Immutable record of a pending snapshot entry: identifier, name and kind.
 */
package com.seldafen.tunnel.mesh

@Suppress("MatchingDeclarationName")
data class MeshSnapshotPending(
    val memberId: String,
    val name: String,
    val kind: String,
)
