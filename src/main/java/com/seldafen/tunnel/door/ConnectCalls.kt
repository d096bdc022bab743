/*
 * Turns connect-time facts into JSON requests for the core's door calls and turns the replies back
 * into typed values. Each call builds a JSON object, sends it through an injectable door function
 * and reads the reply via doorJson, which logs any failure and gives null. Replies are read with
 * strict typed helpers, and a missing required field makes the whole call return null rather than
 * a partly filled result. bodyRequestOf copies the hops, transit country and caps of a ConnectPlan
 * into a BodyRequest, so plan must run before body.
 */
package com.seldafen.tunnel.door

import com.seldafen.core.wire.ConnectResponse
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.core.wire.toHexLower
import com.seldafen.jni.FvpnDoor
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import timber.log.Timber

/** An all-zero tag marks an unbudgeted voucher: tag and budget are then left out of the request;
 *  otherwise the tag goes as hex with the budget beside it. */
fun bodyRequestOf(
    voucher: Voucher,
    location: String,
    plan: ConnectPlan,
    require: List<String>,
    meetEph: String?,
    routeManual: Boolean,
    exitPubkey: String? = null,
    smart: Boolean = false,
    label: Pair<String, String>? = null,
): BodyRequest {
    // contentEquals compares bytes, not identity, so a fresh array works here; a tag of any length
    // other than 16 never counts as untagged.
    val noTag = voucher.tag.contentEquals(ByteArray(16))
    // hops, transitCc and caps come straight from the plan, so the body asks for exactly what plan
    // returned.
    return BodyRequest(
        location = location,
        sessionPubkey = Base64.getEncoder().encodeToString(voucher.skPub),
        hops = plan.hops,
        tag = if (noTag) null else voucher.tag.toHexLower(),
        budgetBytes = if (noTag) null else voucher.budgetBytes,
        require = require,
        transitCc = plan.transitCc,
        caps = plan.caps,
        meetEph = meetEph,
        routeManual = routeManual,
        exitPubkey = exitPubkey,
        smart = smart,
        label = label?.first,
        labelNet = label?.second,
    )
}

/**
 * Thin kotlinx.serialization shims over the connect calls the core exposes
 * through the door. Each call builds a Json object, hands it to the door, and
 * decodes the reply.
 */
object ConnectCalls {
    private val json = Json
    /**
     * Ignoring unknown keys lets the reply carry fields ConnectResponse lacks without failing the
     * decode.
     */
    private val lenient = Json { ignoreUnknownKeys = true }

    /**
     * Any decode failure, whether malformed JSON or a missing required field, gives null instead
     * of throwing.
     */
    fun decodeResponse(body: String): ConnectResponse? = try {
        lenient.decodeFromString(ConnectResponse.serializer(), body)
    } catch (_: Exception) {
        null
    }

    /** Plan a dial from the requested setting and this dial's facts. Null if
     *  the core call failed or its reply is incomplete. */
    fun plan(r: PlanRequest, door: (String) -> String? = { FvpnDoor.call("any.connect_plan", it) }): ConnectPlan? {
        // Null market, cc and maxHops are left out rather than sent as JSON null, and dedicated
        // appears only when true.
        val body = buildJsonObject {
            put("setting", r.setting.wireValue)
            put("via_transit", r.viaTransit)
            r.market?.let { put("market", it) }
            r.cc?.let { put("cc", it) }
            r.maxHops?.let { put("max_hops", it) }
            put("dropped", r.dropped)
            put("udp_policed", r.udpPoliced)
            put("policed", r.policed)
            put("carrier_ok", r.carrierOk)
            put("rotation_on", r.rotationOn)
            putJsonArray("extra_caps") { r.extraCaps.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("caps_add") { r.capsAdd.forEach { add(JsonPrimitive(it)) } }
            put("replan", r.replan)
            if (r.dedicated) put("dedicated", true)
        }
        // A null door reply, an unparseable reply or a reply that isn't an object all end here as
        // null.
        val result = doorJson("any.connect_plan", body, door) ?: return null
        // The route object is required; without it no plan is built even if the top-level fields
        // are fine.
        val rt = result.obj("route") ?: return null
        // Each "?: return null" leaves the whole function, so one bad required field voids the
        // plan: a reply with "hops":"2" fails because int() rejects quoted numbers. Only
        // policePrior and entryFirst fall back to false, and transitCc and cdnCeilingMs stay null.
        return ConnectPlan(
            asked = setting(result.text("asked")) ?: return null,
            hops = result.int("hops") ?: return null,
            always = result.bool("always") ?: return null,
            relayPriced = result.bool("relay_priced") ?: return null,
            transitCc = result.text("transit_cc"),
            caps = result.words("caps") ?: return null,
            fwdSent = rt.bool("fwd_sent") ?: return null,
            marketRelay = rt.bool("market_relay") ?: return null,
            routeHops = rt.int("hops") ?: return null,
            forcedAlways = rt.bool("forced_always") ?: return null,
            userAutomatic = rt.bool("user_automatic") ?: return null,
            policePrior = rt.bool("police_prior") ?: false,
            cdnCeilingMs = rt.int("cdn_ceiling_ms"),
            entryFirst = rt.bool("entry_first") ?: false,
        )
    }

    /** The connect body. A label that isn't a JSON object is dropped. Null if
     *  the core call failed. */
    fun body(r: BodyRequest, door: (String) -> String? = { FvpnDoor.call("tunnel.connect_body", it) }): String? {
        // tag and budget_bytes are sent only when set, so an untagged voucher sends neither; ipv6
        // is always true here.
        val body = buildJsonObject {
            put("location", r.location)
            put("session_pubkey", r.sessionPubkey)
            r.tag?.let { put("tag", it) }
            r.budgetBytes?.let { put("budget_bytes", it) }
            put("hops", r.hops)
            put("ipv6", true)
            putJsonArray("require") { r.require.forEach { add(JsonPrimitive(it)) } }
            r.transitCc?.let { put("transit_cc", it) }
            putJsonArray("caps") { r.caps.forEach { add(JsonPrimitive(it)) } }
            r.meetEph?.let { put("meet_eph", it) }
            put("route_manual", r.routeManual)
            r.exitPubkey?.let { put("exit_pubkey", it) }
            r.ip?.let { put("ip", it) }
            if (r.smart) put("smart", true)
            // label_net is sent whenever a label string is given, even when the label itself was
            // dropped for not parsing as an object.
            r.label?.let {
                // Drop a label that isn't a valid JSON object rather than failing.
                (runCatching { Json.parseToJsonElement(it) }.getOrNull() as? JsonObject)
                    ?.let { el -> put("label", el) }
                put("label_net", r.labelNet.orEmpty())
            }
        }
        // Gives null unless the reply's body field is a JSON string.
        return doorJson("tunnel.connect_body", body, door)?.text("body")
    }

    /** Hand the edge's connect reply to the core. Null if the core call failed
     *  or its reply is incomplete. */
    fun answer(
        status: Int, body: String, setting: HopSetting, viaTransit: Boolean, market: JsonObject?, maxHops: Int?,
        userOn: Boolean, dialMemory: String?,
        door: (String) -> String? = { FvpnDoor.call("tunnel.connect_answer", it) },
    ): Answered? {
        // Sends the same setting, via_transit, market and max_hops fields that plan sends,
        // together with the edge's status and body.
        val req = buildJsonObject {
            put("status", status)
            put("body", body)
            put("setting", setting.wireValue)
            put("via_transit", viaTransit)
            market?.let { put("market", it) }
            maxHops?.let { put("max_hops", it) }
            put("ipv6", true)
            put("user_on", userOn)
            dialMemory?.let { put("dial_memory", it) }
        }
        val reply = doorJson("tunnel.connect_answer", req, door) ?: return null
        // A refused value that names a known ReasonCode ends the call as a refusal before any
        // facts are read.
        reply.reason("refused")?.let { return Answered.Refused(it) }
        // A refused key with an unrecognised or non-string value gives null, so an unknown refusal
        // is never taken as acceptance.
        if (reply["refused"] != null) return null // unknown refusal code
        val f = reply.obj("facts") ?: return null
        // Both the family object and Registry.familyPlanOf's result are required; null from either
        // gives null.
        val plan = Registry.familyPlanOf(reply.obj("family") ?: return null) ?: return null
        // Unlike int(), expires_at and budget_bytes go through longOrNull on the primitive's
        // content, so a quoted "123" is accepted as 123. Unknown shortfall or carrier_refusal
        // codes become null silently, unlike refused.
        val facts = AnswerFacts(
            transitIsEndpoint = f.bool("transit_is_endpoint") ?: return null,
            hadTransitHop = f.bool("had_transit_hop") ?: return null,
            onCarrier = f.bool("on_carrier") ?: return null,
            pqWanted = f.bool("pq_wanted") ?: return null,
            shortfall = f.reason("shortfall"),
            carrierRefusal = f.reason("carrier_refusal"),
            relayCause = f.text("relay_cause"),
            expiresAt = (f["expires_at"] as? JsonPrimitive)?.longOrNull ?: return null,
            install = f.text("install") ?: return null,
            budgetBytes = (f["budget_bytes"] as? JsonPrimitive)?.longOrNull,
            replan = f.bool("replan") ?: return null,
            carrierHint = f.text("carrier_hint"),
        )
        // answer is the reply's door object written back out as JSON text; bytes_used is read from
        // the nested answer object and may be absent.
        return Answered.Accepted(
            doc = reply.text("doc") ?: return null,
            family = plan,
            facts = facts,
            answer = reply.obj("door")?.toString() ?: return null,
            bytesUsed = (reply.obj("answer")?.get("bytes_used") as? JsonPrimitive)?.longOrNull,
        )
    }

    /** Rotation policy lines from the core. Null if the core call failed. */
    fun rotationLines(
        userOn: Boolean, market: JsonObject?,
        door: (String) -> String? = { FvpnDoor.call("any.rotation_policy", it) },
    ): String? {
        val policy = buildJsonObject {
            put("user_on", userOn)
            // Unlike plan and answer, a missing market is sent as an explicit JSON null rather
            // than left out.
            if (market != null) put("market", market) else put("market", JsonNull)
        }
        return doorJson("any.rotation_policy", policy, door)?.text("lines")
    }

    /** Whether the carrier gate is open for this tier and state; false if the
     *  core call failed. */
    fun carrierGate(
        tier: Tier, state: String?,
        door: (String) -> String? = { FvpnDoor.call("tunnel.carrier_gate", it) },
    ): Boolean {
        val env = buildJsonObject {
            put("tier", tier.wireValue)
            if (state != null) put("state", state)
        }
        // A failed call, a missing open field or a quoted "true" all give false, so the gate reads
        // as closed on any error.
        return doorJson("tunnel.carrier_gate", env, door)?.bool("open") ?: false
    }

    /** Sends the request through the door and parses the reply as a JSON object;
     *  failures are logged and give null. */
    private fun doorJson(name: String, request: JsonObject, door: (String) -> String?): JsonObject? = try {
        // A null from the door returns null without a log line; a reply that parses but isn't an
        // object throws in jsonObject and is logged below.
        door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
    } catch (e: Exception) {
        Timber.tag("NE").w("registry: %s failed err=%s", name, e.javaClass.simpleName)
        null
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch; it covers link
        // failures such as UnsatisfiedLinkError.
        Timber.tag("NE").w("registry: %s failed err=%s", name, e.javaClass.simpleName)
        null
    }

    /**
     * Only quoted strings count: a bare 5 gives null.
     */
    private fun JsonObject.text(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Only unquoted numbers that fit an Int count: 3 gives 3, while "3" and 3.5 give null.
     */
    private fun JsonObject.int(k: String): Int? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    /**
     * Only unquoted true or false count; the string "true" gives null.
     */
    private fun JsonObject.bool(k: String): Boolean? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

    /** All elements must be JSON strings, otherwise null. */
    private fun JsonObject.words(k: String): List<String>? =
        (this[k] as? JsonArray)?.map { el ->
            (el as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        }

    /**
     * Matches ids exactly; an unknown word gives null, just as an absent key does.
     */
    private fun JsonObject.reason(k: String): ReasonCode? = text(k)?.let { w -> ReasonCode.entries.find { it.id == w } }
    /**
     * An unknown or absent word gives null, which makes plan return null.
     */
    private fun setting(word: String?): HopSetting? = HopSetting.entries.find { it.wireValue == word }
}
