/*
 * Builds the JSON command strings the host sends to the net engine and turns the engine's JSON
 * event strings back into typed NetEvent values. Each encoder makes a fresh object with a fixed
 * "kind" and returns its text. decodeNetEvent parses one event and picks its fields by "kind". It
 * returns null for unknown kinds, for unknown catalog outcomes and for malformed blind reports.
 * The answers extension then gives the call id or req a decoded event replies to, so it can be
 * matched to the command that caused it, or null for events the engine sends unprompted.
 */
package com.seldafen.tunnel.net

import com.seldafen.tunnel.identity.ConnectRungsResult
import com.seldafen.tunnel.identity.DOOR_JSON
import com.seldafen.tunnel.identity.EngineObservation
import com.seldafen.tunnel.identity.Placement
import com.seldafen.tunnel.identity.b64
import com.seldafen.tunnel.identity.decodeDial
import com.seldafen.tunnel.identity.decodeHeaders
import com.seldafen.tunnel.identity.decodeReachState
import com.seldafen.tunnel.identity.encodeHeaders
import com.seldafen.tunnel.identity.int_
import com.seldafen.tunnel.identity.long_
import com.seldafen.tunnel.identity.obj
import com.seldafen.tunnel.identity.str
import com.seldafen.tunnel.identity.unb64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * JSON codec for the [NetDoor] protocol, built on the shared [DOOR_JSON] instance. Byte fields
 * (headers aside) travel as base64 strings.
 */

private fun encodeNetRequest(r: NetRequest): JsonObject = buildJsonObject {
    put("method", r.method)
    put("host", r.host)
    put("path", r.path)
    put("headers", encodeHeaders(r.headers))
    put("body", b64(r.body))
}

/** Pre-encoded `connect_rungs` command. */
const val ENCODED_CONNECT_RUNGS: String = "{\"kind\":\"connect_rungs\"}"

/** Pre-encoded `report_pending` command. */
const val ENCODED_REPORT_PENDING: String = "{\"kind\":\"report_pending\"}"

/** Capabilities sent in the net config: underlay path on, extension path off, background wake on. */
const val NET_CAPS_JSON: String =
    "{\"paths\":{\"underlay\":true,\"via_extension\":false},\"background_wake\":true}"

/** The local-storage slot keys the net door persists. */
val NET_STORE_KEYS: Set<String> = setOf(
    "reach", "report_outbox", "ech_gate", "net_cc", "edges", "hint", "route_outbox",
)

/**
 * The net door's boot config: the caps, every restored slot with its bytes, the per-boot `seed`
 * and the platform `trust` string.
 */
fun netConfig(restored: List<Pair<String, ByteArray>>, seed: Long, trust: String): String =
    buildJsonObject {
        // The caps constant is parsed into a JSON element so that it nests as an object; putting
        // the raw string would embed it as one escaped string value.
        put("caps", DOOR_JSON.parseToJsonElement(NET_CAPS_JSON))
        put(
            "restored",
            kotlinx.serialization.json.buildJsonArray {
                // Each restored slot becomes a {key, bytes} object in list order, with bytes
                // base64-encoded; duplicate keys are written as they come.
                restored.forEach { (key, bytes) ->
                    add(
                        buildJsonObject {
                            put("key", key)
                            put("bytes", b64(bytes))
                        },
                    )
                }
            },
        )
        // Wrapping the seed in a JsonPrimitive writes it as a JSON number, not a string.
        put("seed", JsonPrimitive(seed))
        put("trust", trust)
    }.toString()

/**
 * Asks for either the epochs or the catalog document; a null cached value is written as an
 * explicit JSON null rather than left out, so encodeCatalogFetch(false, 42) gives
 * {"kind":"catalog_fetch","doc":"catalog","cached":42}.
 */
fun encodeCatalogFetch(epochs: Boolean, cached: Long?): String = buildJsonObject {
    put("kind", "catalog_fetch")
    put("doc", if (epochs) "epochs" else "catalog")
    put("cached", cached?.let(::JsonPrimitive) ?: JsonNull)
}.toString()

/** Turns route reports on or off. */
fun encodeRouteReports(on: Boolean): String = buildJsonObject {
    put("kind", "route_reports")
    put("on", JsonPrimitive(on))
}.toString()

/** Turns route hints on or off. */
fun encodeRouteHints(on: Boolean): String = buildJsonObject {
    put("kind", "route_hints")
    put("on", JsonPrimitive(on))
}.toString()

/** The minted report key (or null) and its signatures. */
fun encodeReportMinted(key: String?, sigs: List<String>): String = buildJsonObject {
    put("kind", "report_minted")
    // A null key still writes the field, as JSON null, and an empty sigs list gives an empty
    // array.
    put("report_key", key?.let(::JsonPrimitive) ?: JsonNull)
    putJsonArray("report_sigs") { sigs.forEach { add(JsonPrimitive(it)) } }
}.toString()

/**
 * Sends the locale string exactly as given, with no checks.
 */
fun encodePlacement(locale: String): String = buildJsonObject {
    put("kind", "placement")
    put("locale", locale)
}.toString()

/** Encode the host's [EngineObservation]: network or foreground. */
internal fun encodeObservation(observation: EngineObservation): String = when (observation) {
    is EngineObservation.Network -> buildJsonObject {
        put("kind", "network")
        // A null network key is written as JSON null; metered is always present as a boolean.
        put("key", observation.key?.let(::JsonPrimitive) ?: JsonNull)
        put("metered", observation.metered)
    }

    is EngineObservation.Foreground -> buildJsonObject {
        put("kind", "foreground")
        put("on", observation.on)
    }
}.toString()

/**
 * Unlike cached in encodeCatalogFetch, a null deadline drops the field entirely, so encodeSend(r)
 * has only kind and request.
 */
fun encodeSend(request: NetRequest, deadlineAt: Long? = null): String = buildJsonObject {
    put("kind", "send")
    put("request", encodeNetRequest(request))
    if (deadlineAt != null) {
        put("deadline_at", deadlineAt)
    }
}.toString()

/**
 * The request nests in the same shape that encodeSend uses, and the expiry is written as a JSON
 * number.
 */
fun encodeQueueReport(code: String, request: NetRequest, expiresAtMs: Long): String =
    buildJsonObject {
        put("kind", "queue_report")
        put("code", code)
        put("request", encodeNetRequest(request))
        put("expires_at", expiresAtMs)
    }.toString()

/**
 * Only the outcomes "fresh" and "unchanged" map to an event; any other outcome returns null, which
 * decodeNetEvent passes on as-is. Fresh carries the base64-decoded doc and sig, while Unchanged
 * keeps only the source.
 */
private fun decodeCatalog(v: JsonObject): NetEvent? = when (v.str("outcome")) {
    "fresh" -> NetEvent.Catalog(
        callId = v.long_("call_id"),
        answer = CatalogAnswer.Fresh(
            doc = unb64(v.str("doc")),
            sig = unb64(v.str("sig")),
            generatedAt = v.long_("generated_at"),
            source = v.str("source"),
        ),
    )

    "unchanged" -> NetEvent.Catalog(
        callId = v.long_("call_id"),
        answer = CatalogAnswer.Unchanged(source = v.str("source")),
    )

    else -> null
}

/** 256 bytes as lowercase hex. */
private val BLINDED_HEX = Regex("[0-9a-f]{512}")

// Needs one or two blinded hex strings and a numeric (non-string) expiry; otherwise null.
private fun decodeReportBlind(v: JsonObject): NetEvent? {
    // An element that is not a string primitive maps to null, and that null later fails the
    // all-check. The list must then hold one or two items, each exactly 512 lowercase hex
    // characters, so uppercase hex or a third entry rejects the whole event.
    val blinded = (v["blinded"] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        ?.takeIf { it.size in 1..2 }
        ?.takeIf { list -> list.all { it != null && it.matches(BLINDED_HEX) } }
        ?: return null
    // The expiry must be a JSON number that fits a Long: "123" as a string is refused, and 12.5
    // fails toLongOrNull, so both return null.
    val expiresAt = (v["expires_at"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
        ?: return null
    // filterNotNull here only narrows the type, since every entry was already checked to be
    // non-null.
    return NetEvent.ReportBlind(
        blinded = blinded.filterNotNull(),
        expiresAt = expiresAt,
    )
}

/** Decode one serialized [NetEvent] (unknown `kind`s drop to null). */
fun decodeNetEvent(json: String): NetEvent? {
    // Malformed JSON or a top-level value that is not an object throws from the parser or from
    // jsonObject; only an unrecognised kind, or a catalog or report_blind branch that rejects its
    // input, yields null.
    val v = DOOR_JSON.parseToJsonElement(json).jsonObject
    // For report_pending, a credential that is missing or is not a string becomes null. For
    // placement, netKnown is true only when "net" is exactly "known".
    return when (v.str("kind")) {
        "completed" -> NetEvent.Completed(
            callId = v.long_("call_id"),
            response = NetResponse(
                status = v.int_("status"),
                headers = decodeHeaders(v["headers"]),
                body = unb64(v.str("body")),
            ),
        )

        "failed" -> NetEvent.Failed(v.long_("call_id"), v.str("code"))
        "stream_ended" -> NetEvent.StreamEnded(v.long_("call_id"), v.str("code"))
        "frame" -> NetEvent.Frame(v.long_("call_id"), unb64(v.str("bytes")))
        "reach" -> NetEvent.Reach(decodeReachState(v.obj("state")))
        "edges_due" -> NetEvent.EdgesDue
        "catalog" -> decodeCatalog(v)
        "report" -> NetEvent.Report(v.long_("call_id"), v.str("state"))
        "report_pending" -> NetEvent.ReportPending(
            v.long_("call_id"),
            (v["credential"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
        )
        "report_blind" -> decodeReportBlind(v)
        "connect_rungs" -> NetEvent.Rungs(
            ConnectRungsResult(
                req = v.long_("req"),
                rungs = ((v["rungs"] as? JsonArray) ?: JsonArray(emptyList())).map {
                    // A missing or non-array "rungs" gives an empty list, but any element that is
                    // not an object makes jsonObject throw.
                    decodeDial(it.jsonObject)
                },
            ),
        )

        "placement" -> NetEvent.PlacementAnswer(
            req = v.long_("req"),
            placement = Placement(
                cc = v.str("cc"),
                netKnown = v.str("net") == "known",
            ),
        )

        else -> null
    }
}

/** Encode the adopted catalog document, its signature and country code. */
fun encodeCatalogAdopted(doc: ByteArray, sig: ByteArray, cc: String): String = buildJsonObject {
    // Doc and sig go out as base64 strings, the same form that decodeCatalog reads for a fresh
    // answer.
    put("kind", "catalog_adopted")
    put("doc", b64(doc))
    put("sig", b64(sig))
    put("cc", cc)
}.toString()

/** The call id this event answers, or null for unsolicited events. */
fun NetEvent.answers(): Long? = when (this) {
    is NetEvent.Completed -> callId
    is NetEvent.Failed -> callId
    is NetEvent.Frame -> callId
    is NetEvent.StreamEnded -> callId
    is NetEvent.Report -> callId
    is NetEvent.ReportPending -> callId
    is NetEvent.Catalog -> callId
    is NetEvent.PlacementAnswer -> req
    is NetEvent.Rungs -> result.req
    is NetEvent.Reach, NetEvent.EdgesDue, is NetEvent.ReportBlind -> null
}
