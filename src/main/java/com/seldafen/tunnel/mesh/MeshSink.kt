package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.JsonObject

/**
 * The mesh session's output boundary.
 */
interface MeshSink {
    /** Coarse link state. */
    fun ui(snapshot: MeshSnapshot)

    /** A mesh event notice. */
    fun notice(event: MeshEvent)

    /** The membership state reported by the server. */
    fun membership(state: String) {}

    /** The meet-host candidates as raw JSON array text. */
    fun meetHosts(json: String) {}

    /** The device was removed from the mesh. */
    fun removed()

    /** The session ended and should be renewed. */
    fun renew() {}

    /** A protocol-control reply (invite/ok/error). */
    fun reply(reply: MeshReply) {}

    /** The header of a report. */
    fun reportHeader(header: JsonObject) {}

    /** Sync link state: [up] = sync uplink up, [unreachable] = sync unreachable. */
    fun syncLink(up: Boolean, unreachable: Boolean) {}

    /** Mesh network settings to apply to the tun. */
    fun settings(settings: MeshNetSettings)
}
