package com.seldafen.tunnel.service

import com.seldafen.jni.FvpnDoor
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.mesh.MeshDump
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** Parsed datapath facts for one tick. By default the door is asked for
 *  `tunnel.dump_facts`. */
data class DatapathFacts(
    val handshake: Handshake,
    val counters: WireCounters,
    /** Age of the last handshake in seconds (`age_s`); null when absent. */
    val lastHandshakeAgeSeconds: Long?,
    /** Dial memory (`dial_memory`); null when absent. */
    val dialMemory: String? = null,
    /** PQ seal state; "off" when absent. */
    val pqState: String = "off",
    /** Adaptive-MTU ladder state; null when absent. */
    val mtuLadder: String? = null,
    /** TUN MTU (`tun_mtu`); null when absent. */
    val tunMtu: Int? = null,
    /** Live endpoint as classified by [LiveEndpoint.of]. */
    val liveEndpoint: LiveEndpoint? = null,
    /** Two-hop path; false when absent. */
    val twoHop: Boolean = false,
) {
    companion object {
        /**
         * Fallback for every unreadable dump: zero counters, a handshake that is neither completed
         * nor fresh, and all optional fields at their defaults. Callers cannot tell a missing dump
         * from a malformed one.
         */
        val NOTHING = DatapathFacts(
            handshake = Handshake(everCompleted = false, fresh = false),
            counters = WireCounters(0, 0, 0, 0, 0),
            lastHandshakeAgeSeconds = null,
        )

        /** `nowEpochSeconds` = current epoch seconds, clock injected. */
        fun parse(
            dump: String,
            nowEpochSeconds: Long,
            door: (String) -> String? = { FvpnDoor.call("tunnel.dump_facts", it) },
        ): DatapathFacts {
            // A null from the registry ends parsing here, so no partial facts are built.
            val root = Registry.dumpFacts(dump, nowEpochSeconds, door) ?: return NOTHING
            // Both `handshake` and `counters` must be JSON objects. Absence or any other type
            // gives NOTHING, while single counters inside default to 0.
            val h = root["handshake"] as? JsonObject ?: return NOTHING
            val c = root["counters"] as? JsonObject ?: return NOTHING
            // Only the exact string "relay" marks a relay path. A missing, non-string or
            // differently cased value counts as not relay.
            val isRelay = root.text("path_type") == "relay"
            val qlinkCurrent = root.text("qlink_current")
            // Both handshake flags are required; a missing one yields NOTHING.
            return DatapathFacts(
                handshake = Handshake(
                    everCompleted = (h["ever_completed"] as? JsonPrimitive)?.booleanOrNull ?: return NOTHING,
                    fresh = (h["fresh"] as? JsonPrimitive)?.booleanOrNull ?: return NOTHING,
                ),
                counters = WireCounters(
                    txWireBytes = c.number("tx_wire_bytes") ?: 0,
                    rxDataWireBytes = c.number("rx_data_wire_bytes") ?: 0,
                    txKeepalives = c.number("tx_keepalives") ?: 0,
                    txLedgers = c.number("tx_ledgers") ?: 0,
                    txProbes = c.number("tx_probes") ?: 0,
                ),
                lastHandshakeAgeSeconds = h.number("age_s"),
                dialMemory = root.text("dial_memory"),
                pqState = root.text("pq_state") ?: "off",
                mtuLadder = root.text("mtu_ladder"),
                tunMtu = root.number("tun_mtu")?.toInt(),
                liveEndpoint = LiveEndpoint.of(
                    endpoint = root.text("endpoint"),
                    relayEndpoint = root.text("relay_endpoint"),
                    viaRelay = isRelay,
                    onHomePort = (root["on_home_port"] as? JsonPrimitive)?.booleanOrNull ?: true,
                    liveRemotePort = root.number("live_remote_port")?.toInt(),
                    qlinkCurrent = qlinkCurrent,
                ),
                twoHop = (root["two_hop"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }

        /** A string field: absent or non-string reads as null (fail-tolerant). */
        private fun JsonObject.text(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** A numeric field: absent, non-numeric, or string-typed reads as null. */
        private fun JsonObject.number(key: String): Long? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            // A quoted number such as "42" reads as null, not 42. A fraction such as 1.5 or a
            // value beyond Long range also gives null through longOrNull.
            return if (primitive.isString) null else primitive.longOrNull
        }
    }
}

/** True when the PQ seal state is "on". */
fun DatapathFacts.pqOn(): Boolean = pqState == "on"

/** Fleet part of the tunnel's UAPI dump. */
fun FvpnTunnel.fleetDump(): String =
    MeshDump.fleetPart(uapiGet())
