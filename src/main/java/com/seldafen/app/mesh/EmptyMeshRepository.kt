package com.seldafen.app.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for when there is no mesh: the state stays [MeshUiState.EMPTY] and every write is
 * ignored.
 */
internal object EmptyMeshRepository : MeshRepository {
    /**
     * Nothing writes this flow, so a collector gets EMPTY once and nothing after.
     */
    override val state: StateFlow<MeshUiState> = MutableStateFlow(MeshUiState.EMPTY)

    /**
     * Writes are no-ops, so approving or refusing never changes the state.
     */
    override fun approveMember(memberId: String) {}
    override fun refuseMember(memberId: String) {}
    override fun setExitOn(on: Boolean) {}
    override fun setExitOrder(order: List<String>) {}
    override fun setMeshOn(on: Boolean) {}
    override fun setPublicName(on: Boolean) {}
}
