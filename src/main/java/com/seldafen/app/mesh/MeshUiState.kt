package com.seldafen.app.mesh

/**
 * The single in-memory model the mesh screens render. Derived reads
 * ([myExits], [isOn], …) are computed from the stored lists.
 */
data class MeshUiState(
    val syncState: SyncState,
    val self: MeshSelf?,
    val members: List<MeshMember>,
    val pending: List<PendingMember>,
    /** Manual exit order by member id. Empty = keep member order. */
    val exitOrder: List<String>,
    val grantsIShare: List<Grant>,
    val grantsSharedWithMe: List<Grant>,
    /** Which member this device is exiting through right now; null = none. */
    val activeExit: String? = null,
    val invitesOut: List<PendingInvite> = emptyList(),
    /** Time until which the relay is refused; null = none. */
    val relayRefusedUntil: Long? = null,
) {
    val isOn: Boolean get() = self != null

    /** All usable remote exits, in the manual order (else member order). */
    val myExits: List<MeshMember>
        get() {
            // This device is never offered as its own exit, even with exitOn set.
            val usable = members.filter { it.exitOn && !it.isThisDevice }
            if (exitOrder.isEmpty()) return usable
            // If an id appears twice in exitOrder, associate keeps its last index.
            val rank = exitOrder.withIndex().associate { (i, id) -> id to i }
            // Ids missing from exitOrder rank last, and the stable sort keeps them in member
            // order. For example, exitOrder [b, a] with usable [a, c, b] gives [b, a, c].
            return usable.sortedBy { rank[it.memberId] ?: Int.MAX_VALUE }
        }

    /** Active exit grants shared with me. */
    val sharedExits: List<Grant>
        get() = grantsSharedWithMe.filter { it.scope == GrantScope.EXIT && it.state == GrantState.ACTIVE }

    /** Active device grants shared with me. */
    val sharedDevicesOnly: List<Grant>
        get() = grantsSharedWithMe.filter { it.scope == GrantScope.DEVICE && it.state == GrantState.ACTIVE }

    /** This device's own member entry, if present. */
    val thisDevice: MeshMember? get() = members.firstOrNull { it.isThisDevice }

    /**
     * Is [memberId] the member this device is exiting through right now
     * (the recorded activeExit)?
     */
    fun carries(memberId: String?): Boolean = memberId != null && memberId == activeExit

    companion object {
        /**
         * Starts as SYNCING with no self, so isOn is false until self is loaded.
         */
        val EMPTY = MeshUiState(
            syncState = SyncState.SYNCING,
            self = null,
            members = emptyList(),
            pending = emptyList(),
            exitOrder = emptyList(),
            grantsIShare = emptyList(),
            grantsSharedWithMe = emptyList(),
        )
    }
}
