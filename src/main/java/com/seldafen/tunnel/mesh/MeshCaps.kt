/*
 * Immutable capability record; defaults mean sharing off and no exit platforms.
 */
package com.seldafen.tunnel.mesh

data class MeshCaps(
    val sharing: Boolean = false,
    val exitPlatforms: List<String> = emptyList(),
)
