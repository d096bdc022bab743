package com.seldafen.tunnel.qlink

import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The qlink shim's own report of its roads and the tiers above them.
 */
data class QLinkTruth(
    val shim: String,
    val repairing: Boolean,
    val current: String?,
    val roads: List<QLinkRoad>,
    /** Optional in the effect; absent reads as false. */
    val idle: Boolean = false,
    /** Null until the shim reports a route. */
    val route: String? = null,
    /** The tier above the roads. Null when the shim does not carry one. */
    val pq: QLinkPq? = null,
    /** The headline as the shim reports it, if any. */
    val headline: com.seldafen.core.state.Truth? = null,
    val netVerdictsHeld: Boolean = false,
    val carried: Boolean = false,
) {
    /** The shim reporting "failed". */
    val exhausted: Boolean get() = shim == "failed"

    /**
     * Any reported PQ tier clears this flag, as does a "failed" shim, even while a road is
     * current.
     */
    val carrying: Boolean get() = current != null && !exhausted && pq == null

    /** Carrying over one of the stream-based roads. */
    val viaStream: Boolean get() = carrying && current in STREAM_KINDS

    /**
     * Roads (cdn, up) and (tcp, down) give "cdn:up tcp:down"; no roads give an empty string.
     */
    fun summary(): String = roads.joinToString(" ") { "${it.kind}:${it.state}" }

    companion object {
        private val STREAM_KINDS = setOf("cdn", "tcp", "meet")

        /** Gate values kept as reported; anything else reads as "pending". */
        private val SHUT_GATES = setOf("pending", "failed", "unsupported")

        private val json = Json { ignoreUnknownKeys = true }

        /** Null on any shape that is not the contract's. */
        fun parse(effect: JsonObject): QLinkTruth? = try {
            // A missing "shim" or "repairing", a road without "kind" or "state", a value of the
            // wrong JSON type, or a throwing headline parse rejects the whole effect. A missing
            // "roads" key gives an empty list.
            QLinkTruth(
                shim = effect.getValue("shim").jsonPrimitive.content,
                repairing = effect.getValue("repairing").jsonPrimitive.boolean,
                current = effect["current"]?.jsonPrimitive?.contentOrNull,
                roads = effect["roads"]?.jsonArray?.map { road ->
                    val o = road.jsonObject
                    QLinkRoad(
                        o.getValue("kind").jsonPrimitive.content,
                        o.getValue("state").jsonPrimitive.content,
                    )
                } ?: emptyList(),
                idle = effect["idle"]?.jsonPrimitive?.booleanOrNull ?: false,
                route = effect["route"]?.jsonPrimitive?.contentOrNull,
                pq = (effect["pq"] as? JsonObject)?.let { pq -> // null = the shim carries no PQ tier
                    QLinkPq(
                        gate = (pq["gate"] as? JsonPrimitive)
                            ?.contentOrNull?.takeIf { it in SHUT_GATES } ?: "pending",
                        stalled = pq["stalled"]?.jsonPrimitive?.booleanOrNull ?: false,
                        forwarder = pq["forwarder"]?.jsonPrimitive?.booleanOrNull ?: false,
                    )
                },
                headline = (effect["headline"] as? JsonObject)?.let(::parseHeadline),
                netVerdictsHeld = effect["net_verdicts_held"]?.jsonPrimitive?.booleanOrNull ?: false,
                carried = effect["carried"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        } catch (_: Throwable) { null }

        fun parse(text: String): QLinkTruth? {
            // Text that is not JSON, or not a JSON object, returns null here.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
            return parse(obj)
        }
    }
}

/** Raises or clears the PQ reasons from the shim's view and the reported PQ state. */
internal fun HealthSnapshot.pqEntry(view: QLinkTruth?, pqState: String?): HealthSnapshot {
    // The reported PQ state can raise a reason only when there is no shim view at all.
    if (view == null && pqState == "unsupported") return raise(ReasonCode.NE_PQ_UNSUPPORTED)
    if (view == null && pqState == "failed") return raise(ReasonCode.NE_PQ_FAILED)
    // A PQ tier in the shim's report leaves both PQ reasons exactly as they were, neither raised
    // nor cleared.
    if (view?.pq != null) return this // the shim's PQ report stands
    // A view without a PQ tier clears both reasons, even if pqState is "failed".
    return clear(ReasonCode.NE_PQ_UNSUPPORTED).clear(ReasonCode.NE_PQ_FAILED)
}
