package com.seldafen.tunnel.mesh

object MeshDump {
    private const val MESH_LINE = "identity=mesh"

    /** The dump up to the first peer block labelled identity=mesh; the whole
     *  dump when there is no such block. */
    fun fleetPart(dump: String): String {
        // Needs a newline on both sides, so a match must be a whole line and never the first.
        val meshAt = dump.indexOf("\n$MESH_LINE\n").takeIf { it >= 0 } ?: return dump
        // Cut where that peer block opens; the +1 keeps the newline before public_key=.
        val blockAt = dump.lastIndexOf("\npublic_key=", meshAt).takeIf { it >= 0 } ?: return dump
        return dump.substring(0, blockAt + 1)
    }

    /** Counters of the first mesh peer that carries the IPv4 default route. */
    fun exitPeer(dump: String): ExitCounters? {
        for (block in dump.split("\npublic_key=").drop(1)) {
            val lines = block.lines()
            if (MESH_LINE !in lines) continue
            if ("allowed_ip=0.0.0.0/0" !in lines) continue
            // Missing or unparsable byte counters become 0, while a missing handshake time stays
            // null.
            return ExitCounters(
                rxBytes = exitPeerLong(lines, "rx_bytes") ?: 0,
                txBytes = exitPeerLong(lines, "tx_bytes") ?: 0,
                handshakeEpochSec = exitPeerLong(lines, "last_handshake_time_sec"),
                peer = lines.first(),
            )
        }
        return null
    }

    private fun exitPeerLong(lines: List<String>, key: String): Long? =
        lines.firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.toLongOrNull()
}
