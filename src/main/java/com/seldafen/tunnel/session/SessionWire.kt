/*
 * Turns one JSON text into a typed session message, or into null when the text is not a session
 * message or a required part is malformed. `parse` checks the `"s"` namespace, then dispatches on
 * the `"k"` kind to nested decoders for snapshots, effects, device changes, persist items, connect
 * asks, connection states and stop reasons. Each decoder returns null for an unknown tag or a
 * missing required field, and its caller passes that null up with `?: return null`, so a bad
 * required field rejects the whole message. Optional fields fall back instead: flags read through
 * `bool()` become false, and absent strings, numbers or codes become null.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.log.EventKind
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.qlink.parseHeadline
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Parser for the `"s": "session"` message namespace.
 */
internal object SessionWire {

    private val json = Json { ignoreUnknownKeys = true }

    /** Parse one session document; null = not a session message or malformed. */
    fun parse(text: String): SessionMessage? {
        // Malformed JSON, or a top level that is not an object (such as `[1]`), makes `jsonObject`
        // or the parser throw; that exception becomes null here.
        val v = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { return null }
        // A missing `"s"` reads as null through `str()`, so the document is rejected.
        if (v["s"].str() != "session") return null
        return when (v["k"].str() ?: return null) {
            "snap" -> {
                // The snapshot body is required, and `snap` returns null when any of its required
                // fields is missing, which rejects the whole message.
                val snap = snap(v["snap"].obj() ?: return null) ?: return null
                // `screen` is optional; without it the headline stays null
                val screen = v["screen"].obj()?.let { parseHeadline(it) }
                SessionMessage.SnapMsg(snap, screen)
            }
            "verdict" -> SessionMessage.Verdict(
                raw = reasonOf(v["raw"].str()) ?: return null,
                latched = reasonOf(v["latched"].str()) ?: return null,
                layer = v["layer"].str() ?: return null,
                confidence = v["confidence"].str() ?: return null,
                notes = (v["notes"] as? JsonArray)?.mapNotNull { it.int_() } ?: emptyList(),
            )
            "allowance" -> SessionMessage.Allowance(
                pressure = v["pressure"].str(),
                cut = v["cut"].str()?.let { reasonOf(it) ?: return null },
            )
            "ring" -> {
                // The event kind is matched by its id, and an unknown `"e"` rejects the message.
                val kind = EventKind.entries.find { it.id == v["e"].str() } ?: return null
                val values = v["v"].obj() ?: return null
                // The non-local return in `mapValues` rejects the whole message if any value is an
                // object, an array or JSON null. Numbers and booleans are kept as their text, so
                // `{"a":1}` becomes `"a" -> "1"`.
                SessionMessage.Ring(
                    kind,
                    values.mapValues { (_, e) -> e.str() ?: return null },
                )
            }
            "fx" -> effect(v["fx"])?.let { SessionMessage.Fx(it) }
            "start_refused" ->
                reasonOf(v["code"].str())?.let { SessionMessage.StartRefused(it) }
            "discard_record" -> SessionMessage.DiscardRecord
            else -> null
        }
    }

    /**
     * A `fx` payload in full, or null when any required field is
     * malformed, so one bad field never half-executes an effect.
     */
    fun effect(e: JsonElement?): SessionEffect? {
        // Payload-free effects come as a bare string, and any other primitive, JSON null included,
        // yields null.
        if (e is JsonPrimitive) return when (e.contentOrNull) {
            "probe" -> SessionEffect.Probe
            "reassert" -> SessionEffect.Reassert
            else -> null
        }
        val o = e.obj() ?: return null
        // The object must have exactly one key, which names the variant; `{}` or an object with
        // two variant keys is rejected.
        val (tag, raw) = o.entries.singleOrNull() ?: return null
        // The body may not be an object, because `notify` carries its code as a bare string in
        // `raw`.
        val body = raw.obj()
        // `id` is read once for every variant, and the variants that need it reject the effect
        // when it is null.
        val id = body?.get("id").int_()
        // `block` falls back to OPEN unless the posture is exactly `"hold"`, and `teardown` flags
        // default to false. The `ask` of `hand_off` is optional, so an absent or malformed ask
        // leaves it null instead of rejecting the effect.
        return when (tag) {
            "connect" -> SessionEffect.Connect(
                id = id ?: return null,
                attempt = body?.get("attempt").int_() ?: return null,
                ask = connectAsk(body?.get("ask").obj() ?: return null) ?: return null,
            )
            "apply_tun" -> SessionEffect.ApplyTun(
                id ?: return null, body?.get("attempt").int_() ?: return null,
            )
            "replan" -> id?.let { SessionEffect.Replan(it) }
            "block" -> SessionEffect.Block(
                id ?: return null,
                if (body?.get("posture").str() == "hold") Posture.HOLD else Posture.OPEN,
            )
            "set_device" -> SessionEffect.SetDevice(
                id ?: return null,
                change(body?.get("change")) ?: return null,
            )
            "mint_spare" -> id?.let { SessionEffect.MintSpare(it) }
            "start_device" -> SessionEffect.StartDevice(
                id ?: return null,
                body?.get("attempt").int_() ?: return null,
                body?.get("doc").str()?.let { doc[it] } ?: return null,
            )
            "hand_off" -> SessionEffect.HandOff(
                id ?: return null,
                reasonOf(body?.get("code").str()) ?: return null,
                body?.get("ask").obj()?.let { connectAsk(it) },
            )
            "teardown" -> SessionEffect.Teardown(
                id ?: return null,
                body?.get("keep_block").bool(),
                body?.get("devices_only").bool(),
            )
            "persist" -> persist(body)?.let { SessionEffect.Persist(it) }
            "notify" -> reasonOf(raw.str())?.let { SessionEffect.Notify(it) }
            else -> null
        }
    }

    /**
     * These are the only doc names `start_device` accepts; any other name rejects that effect.
     */
    private val doc = mapOf(
        "race" to Doc.RACE, "carrier" to Doc.CARRIER, "via_transit" to Doc.VIA_TRANSIT,
    )

    /** A `set_device` change: bare `roam`, or a single `mtu_ladder` / `mtu` entry. */
    private fun change(e: JsonElement?): DeviceChange? {
        // `roam` is the only bare-string change.
        if (e is JsonPrimitive) return if (e.contentOrNull == "roam") DeviceChange.Roam else null
        // As with effects, exactly one key selects the variant, and each variant requires its
        // integer field.
        val (tag, raw) = e.obj()?.entries?.singleOrNull() ?: return null
        val body = raw.obj()
        return when (tag) {
            "mtu_ladder" -> DeviceChange.MtuLadder(body?.get("high").int_() ?: return null)
            "mtu" -> DeviceChange.Mtu(body?.get("mtu").int_() ?: return null)
            else -> null
        }
    }

    /** Exactly one addressee; unknown addressees are rejected whole. */
    private fun persist(o: JsonObject?): PersistItem? {
        // A `persist` whose body is not an object arrives here as null and is rejected.
        val entries = o ?: return null
        val (addressee, raw) = entries.entries.singleOrNull() ?: return null
        // The value must be a primitive, so `{"memory":5}` becomes `Memory("5")`, while an object
        // value rejects the item.
        val s = raw.str() ?: return null
        return when (addressee) {
            "memory" -> PersistItem.Memory(s)
            "record" -> PersistItem.Record(s)
            "improve" -> PersistItem.Improve(s)
            else -> null
        }
    }

    /** The full connect ask; null = malformed / unknown cause. */
    private fun connectAsk(o: JsonObject): ConnectAsk? {
        // `location` and a known `cause` are required; everything after them is optional.
        val location = o["location"].str() ?: return null
        val cause = when (o["cause"].str() ?: return null) {
            "rotation" -> Cause.ROTATION
            "fallback" -> Cause.FALLBACK
            "headless" -> Cause.HEADLESS
            "user" -> Cause.USER
            "backstop" -> Cause.BACKSTOP
            else -> return null
        }
        // Absent flags become false and absent `hops` becomes empty. `continues` stays null when
        // it is absent or not a boolean, so it keeps three states. A non-object `ip` leaves `ip`
        // null, but an `ip` object without `pool` returns null from the whole `connectAsk` through
        // the inline `let`.
        return ConnectAsk(
            location = location,
            cause = cause,
            requireCarrier = o["require_carrier"].bool(),
            followAlt = o["follow_alt"].bool(),
            viaTransit = o["via_transit"].bool(),
            fwdOnce = o["fwd_once"].bool(),
            freshKey = o["fresh_key"].bool(),
            spareOnly = o["spare_only"].bool(),
            hops = o["hops"].str().orEmpty(),
            dropTransitCc = o["drop_transit_cc"].bool(),
            continues = o["continues"]?.let { (it as? JsonPrimitive)?.booleanOrNull },
            ip = o["ip"]?.let { (it as? JsonObject)?.let { d ->
                IpAsk(d["pool"].str() ?: return null, d["want_new"].bool())
            }},
            smartGuest = o["smart_guest"].bool(),
        )
    }

    /** Unit / object / pair encoding; unknown shapes are rejected whole. */
    fun state(e: JsonElement?): ConnectionState? {
        // The seven payload-free states come as bare strings.
        if (e is JsonPrimitive) return when (e.contentOrNull) {
            "idle" -> ConnectionState.Idle
            "preparing" -> ConnectionState.Preparing
            "authorizing" -> ConnectionState.Authorizing
            "handshaking" -> ConnectionState.Handshaking
            "connected" -> ConnectionState.Connected
            "reasserting" -> ConnectionState.Reasserting
            "stopping" -> ConnectionState.Stopping
            else -> null
        }
        val o = e.obj() ?: return null
        val (tag, raw) = o.entries.singleOrNull() ?: return null
        // The reason code is decoded before the tag is checked, so `{"failed":"zzz"}` is rejected
        // when `zzz` matches no code id, even though `failed` is a known tag.
        val n = reasonOf(raw.str()) ?: return null
        return when (tag) {
            "degraded" -> ConnectionState.Degraded(n)
            "failed" -> ConnectionState.Failed(n)
            "blocked" -> ConnectionState.Blocked(n)
            "revoked" -> ConnectionState.Revoked(n)
            else -> null
        }
    }

    /** Object / bare-string encoding. */
    private fun stopBy(e: JsonElement?): StopBy? {
        // The four simple stop causes come as bare strings, and only `pause` takes the object
        // form.
        if (e is JsonPrimitive) return when (e.contentOrNull) {
            "os" -> StopBy.Os
            "user" -> StopBy.User
            "mesh" -> StopBy.Mesh
            "signout" -> StopBy.Signout
            else -> null
        }
        val o = e.obj() ?: return null
        val (tag, raw) = o.entries.singleOrNull() ?: return null
        // An absent, non-numeric or non-object `until` still yields `Pause(null)` rather than
        // rejection.
        return when (tag) {
            "pause" -> StopBy.Pause(raw.obj()?.get("until").long_())
            else -> null
        }
    }

    /**
     * Only `seq`, `state` and `headline` are required, plus `code` when it is present, because an
     * unknown code rejects the snapshot. Unknown `report`, `pq` or `refusal` codes and a malformed
     * `stopped_by` quietly become null.
     */
    private fun snap(o: JsonObject): Snap? = Snap(
        seq = o["seq"].long_() ?: return null,
        state = state(o["state"]) ?: return null,
        headline = o["headline"].str() ?: return null,
        code = o["code"].str()?.let { reasonOf(it) ?: return null },
        offerSwitch = o["offer_switch"].bool(),
        moved = o["moved"].bool(),
        protected = o["protected"].bool(),
        carrying = o["carrying"].bool(),
        halted = o["halted"].bool(),
        held = o["held"].bool(),
        paused = o["paused"].bool(),
        stoppedBy = stopBy(o["stopped_by"]),
        everUp = o["ever_up"].bool(),
        report = o["report"].str()?.let { reasonOf(it) },
        pq = o["pq"].str()?.let { reasonOf(it) },
        refusal = o["refusal"].str()?.let { reasonOf(it) },
        refusalFrom = o["refusal_from"].str(),
        budgetLow = o["budget_low"].bool(),
        retryAt = o["retry_at"].long_(),
        expiresAt = o["expires_at"].long_(),
        place = o["place"].str(),
        installed = o["installed"].str(),
        borrowed = o["borrowed"].bool(),
    )
}

/** The reason code whose wire id is [id]; null when [id] is null or matches none. */
fun reasonOf(id: String?): ReasonCode? = id?.let { want -> ReasonCode.entries.firstOrNull { it.id == want } }

/**
 * Missing keys, JSON null, arrays and objects give null, and numbers and booleans give their text.
 */
internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it }?.contentOrNull

/**
 * The content is parsed as text, so a quoted `"7"` gives 7, while an out-of-range value such as
 * 3000000000 gives null.
 */
internal fun JsonElement?.int_(): Int? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it }?.intOrNull

internal fun JsonElement?.long_(): Long? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it }?.longOrNull

/**
 * A missing key, JSON null or a non-boolean all read as false, so an absent flag and an explicit
 * false cannot be told apart.
 */
internal fun JsonElement?.bool(): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: false

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject
