package com.seldafen.app.mesh

/**
 * This device's own membership in the mesh.
 *
 * @property state this member's state.
 * @property ownExitMax the limit for this device's own exit.
 * @property shareMaxPerExit the per-exit share limit.
 */
data class MeshSelf(
    val memberId: String,
    val meshId: String,
    val dns: String,
    val addr4: String,
    val state: MemberState,
    val ownExitMax: Int,
    val shareMaxPerExit: Int,
)
