/*
 * Decodes the mesh JSON messages (/me, welcome, patch, presence) with meshJson and folds them into
 * the app's member state. The welcome plus the optional /me mesh build the local device's view.
 * Patches then rebuild the member list, and presence events update one member's live fields. Each
 * merge returns a new list, so callers keep the current list and pass it back in with the next
 * event.
 */
package com.seldafen.app.mesh

/**
 * Parses raw mesh wire JSON with [meshJson] and maps it to the mesh value objects.
 */
object MeshWireAdapter {

    /**
     * Yields null when the decoded /me payload has no mesh; selfFrom then uses 0 for both exit
     * limits.
     */
    fun parseMe(json: String): MeWireMesh? = meshJson.decodeFromString(MeWire.serializer(), json).mesh
    fun parseWelcome(json: String): WelcomeWire = meshJson.decodeFromString(WelcomeWire.serializer(), json)
    fun parsePatch(json: String): PatchWire = meshJson.decodeFromString(PatchWire.serializer(), json)
    fun parsePresence(json: String): PresenceWire = meshJson.decodeFromString(PresenceWire.serializer(), json)

    /** Build the "your device" view from the welcome + /me snapshots. */
    fun selfFrom(welcome: WelcomeWire, me: MeWireMesh?): MeshSelf = MeshSelf(
        memberId = welcome.you.memberId,
        meshId = welcome.you.meshid,
        dns = welcome.you.dns,
        addr4 = welcome.you.addr4,
        state = when (welcome.you.state) {
            "admitted" -> MemberState.ADMITTED
            "pending" -> MemberState.PENDING
            else -> MemberState.REFUSED
        },
        ownExitMax = me?.ownExitMax ?: 0,
        shareMaxPerExit = me?.shareMaxPerExit ?: 0,
    )

    /**
     * Apply a PATCH to the current member list: drop removed, upsert added/metadata-changed.
     * `online`/`exitPausedReasonId`/`usingNow`/`sameNet` are carried over when a member is re-upserted.
     */
    fun applyPatch(current: List<MeshMember>, patch: PatchWire, thisMemberId: String): List<MeshMember> {
        // A set keeps the membership check in the filter below constant-time per member.
        val removed = patch.membersRemoved.toHashSet()
        // Removals run before upserts. An id that is both removed and listed in members is
        // re-added with its live fields reset, because existing is then null.
        val byId = current.filterNot { it.memberId in removed }.associateBy { it.memberId }.toMutableMap()
        for (m in patch.members) {
            // Finds the surviving entry so that online, the pause reason, usingNow and sameNet
            // carry over. A brand-new member starts offline with usingNow 0.
            val existing = byId[m.memberId]
            byId[m.memberId] = MeshMember(
                memberId = m.memberId,
                name = m.name,
                dns = m.dns,
                addr4 = m.addr4,
                kind = deviceKindFromWire(m.kind),
                publicName = m.publicName,
                exitOn = m.exitOn,
                online = existing?.online ?: false,
                exitPausedReasonId = existing?.exitPausedReasonId,
                usingNow = existing?.usingNow ?: 0,
                sameNet = existing?.sameNet ?: false,
                isThisDevice = m.memberId == thisMemberId,
                joinedAt = m.joinedAt,
            )
        }
        // The map keeps insertion order: survivors stay in their current order, new ids follow,
        // and duplicate ids in patch.members collapse to the last one.
        return byId.values.toList()
    }

    /**
     * Only the entry whose id equals presence.member changes. A presence for an id not yet in the
     * list is dropped.
     */
    fun applyPresence(current: List<MeshMember>, presence: PresenceWire): List<MeshMember> =
        current.map {
            // With no exit block, exitOn keeps its old value, but exitPausedReasonId becomes null.
            if (it.memberId == presence.member) it.copy(
                online = presence.online,
                exitOn = presence.exit?.on ?: it.exitOn,
                exitPausedReasonId = presence.exit?.paused,
                usingNow = presence.usingNow,
                sameNet = presence.sameNet,
            ) else it
        }

    /**
     * Built from this patch alone; earlier pending lists are not merged in.
     */
    fun pendingFrom(patch: PatchWire): List<PendingMember> =
        patch.pending.map { PendingMember(it.memberId, it.name) }
}
