package com.seldafen.app.mesh

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.tunnel.mesh.MeshReply
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * State holder for the mesh screens. It exposes [MeshUiState] and forwards controller
 * operations to the [MeshRepository].
 */
class MeshViewModel(
    private val repository: MeshRepository = defaultMeshRepository(),
) : ViewModel() {

    /**
     * The repository's own flow is passed through unchanged, so the view model keeps no copy of
     * the state: a change made by a setter shows up here only once the repository emits it. This
     * flow is captured once at construction, unlike replies, which is a getter read on each
     * access. The launched setters run in viewModelScope and are cancelled when the view model is
     * cleared. createInvite, enterCode and acceptLink instead run on the caller's thread until the
     * repository returns its status code.
     */
    val uiState: StateFlow<MeshUiState> = repository.state

    /** Mesh-level switch (controller). */
    fun setMeshOn(on: Boolean): Job = viewModelScope.launch { repository.setMeshOn(on) }

    /** Exit-offer toggle (controller). */
    fun setExitOn(on: Boolean): Job = viewModelScope.launch { repository.setExitOn(on) }

    /** Publish-display-name toggle (controller). */
    fun setPublicName(on: Boolean): Job = viewModelScope.launch { repository.setPublicName(on) }

    /** Approve a pending joiner (controller). */
    fun approveMember(memberId: String): Job = viewModelScope.launch { repository.approveMember(memberId) }

    /** Refuse/remove a member (controller). */
    fun refuseMember(memberId: String): Job = viewModelScope.launch { repository.refuseMember(memberId) }

    /** Manual failover order (controller). */
    fun setExitOrder(order: List<String>): Job = viewModelScope.launch { repository.setExitOrder(order) }

    /** Use an own pop as exit (consumer). */
    fun useExit(memberId: String): Job = viewModelScope.launch { repository.useExit(memberId) }

    /** Use a granted shared pop (consumer). */
    fun useSharedExit(grantId: String): Job = viewModelScope.launch { repository.useSharedExit(grantId) }

    /** Invite flow (controller) — returns the repository's status code. */
    fun createInvite(exitMemberId: String, scope: GrantScope, days: Int?, label: String? = null): Int =
        repository.createInvite(exitMemberId, scope, days, label)

    /** Join flow (consumer) — returns the repository's status code. */
    fun enterCode(code: String): Int = repository.enterCode(code)

    /** Join-by-secret-link (consumer) — returns the repository's status code. */
    fun acceptLink(secret: String): Int = repository.acceptLink(secret)

    /** Controller explicitly approves a granted share. */
    fun approveGrant(grantId: String): Job = viewModelScope.launch { repository.approveGrant(grantId) }

    /** Controller revokes a granted consumer's share. */
    fun revokeGrant(grantId: String): Job = viewModelScope.launch { repository.revokeGrant(grantId) }

    /** Controller stops sharing its own exit entirely. */
    fun stopSharing(exitMemberId: String): Job = viewModelScope.launch { repository.stopSharing(exitMemberId) }

    /** Controller cancels a pending invitation. */
    fun cancelInvite(grantId: String): Job = viewModelScope.launch { repository.cancelInvite(grantId) }

    /** Consumer leaves a controller's share. */
    fun leaveGrant(grantId: String): Job = viewModelScope.launch { repository.leaveGrant(grantId) }

    /** Out-of-mesh replies (join/invite/grant). */
    val replies: Flow<MeshReply> get() = repository.replies
}
