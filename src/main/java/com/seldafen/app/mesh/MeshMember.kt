package com.seldafen.app.mesh

/** One mesh member as the phone renders it. [exitOn] = advertising as an exit;
 * [usingNow] is the count of clients using it as an exit. */
data class MeshMember(
    val memberId: String,
    val name: String,
    val dns: String,
    val addr4: String,
    val kind: DeviceKind,
    val publicName: Boolean,
    val exitOn: Boolean,
    val online: Boolean,
    val exitPausedReasonId: String?,
    val usingNow: Int,
    val sameNet: Boolean,
    val isThisDevice: Boolean,
    /** Epoch seconds the member was admitted; 0 when unknown, which reads as not new. */
    val joinedAt: Long = 0L,
    /** Probe verdict, null when there is none yet. */
    val verdict: PeerVerdict? = null,
) {
    /** True only for an exit that is on, not paused and ready. */
    val isReadyExit: Boolean
        get() = exitOn && exitPausedReasonId == null && PeerStatus.of(this).ready
}
