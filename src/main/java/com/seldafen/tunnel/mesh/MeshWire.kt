/*
 * Converts JSON wire frames into the public mesh models. Each entry point decodes inside
 * runCatching, so any parse or mapping exception becomes a null result instead of propagating, and
 * callers must treat null as malformed input. snapshot copies each wire list field by field,
 * settings flattens the nested dns block, and offersMesh inspects only the top-level shape of the
 * body.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.JsonObject

/** Wire DTO ↔ public model. */
object MeshWire {
    fun snapshot(json: String): MeshSnapshot? = runCatching {
        val w = wireJson.decodeFromString(SnapshotWire.serializer(), json)
        // The member path goes through pathOf and the mode through modeOf; a missing relayRefusal
        // makes the final argument null.
        MeshSnapshot(
            w.members.map { MeshSnapshotMember(it.memberId, it.name, it.kind, it.online, it.exitOn, it.dnsName, it.meshAddr, it.isSelf, pathOf(it.path), it.usingNow, it.publicName, it.joinedAt, it.verdict) },
            w.pending.map { MeshSnapshotPending(it.memberId, it.name, it.kind) },
            w.grantsOut.map { it.model() },
            w.grantsIn.map { it.model() },
            w.order,
            w.activeExit,
            w.mode.modeOf(),
            MeshCaps(w.caps.sharing, w.caps.exitPlatforms),
            w.invitesOut.map { MeshSnapshotInvite(it.grantId, it.exitMember, it.scope, it.label, it.maxDevices, it.createdAt, it.expiresAt) },
            w.relayRefusal?.resetsAt,
        )
    }.getOrNull()

    /** A malformed frame yields null, never a crash. */
    fun settings(json: String): MeshNetSettings? = runCatching {
        wireJson.decodeFromString(SettingsWire.serializer(), json).let {
            MeshNetSettings(it.mode.modeOf(), it.addr4, it.addr6, it.dns.servers, it.dns.searchDomains)
        }
    }.getOrNull()

    /** Whether the body is a JSON object carrying a `mesh` object. Malformed or not an
     *  object → null. */
    fun offersMesh(meBody: String): Boolean? = runCatching {
        (wireJson.parseToJsonElement(meBody) as? JsonObject)
            ?.let { it["mesh"] is JsonObject }
    }.getOrNull()
}
