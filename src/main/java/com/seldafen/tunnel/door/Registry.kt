/*
 * Registry asks the native core for tunnel and registration decisions by sending a JSON request
 * through a door function and reading the JSON object it sends back. Every public method builds
 * its request with buildJsonObject and hands it to ask. ask turns a failed door, a missing native
 * link or an unreadable reply into null. Each method then picks typed fields from the reply, and
 * most reject a string where a number or boolean is expected. Methods with a non-null return type
 * fall back to a fixed default instead. The door defaults to FvpnDoor.call under a fixed name but
 * can be passed in, so the JSON handling runs without the native core. The only shared state is
 * the Json instance and the SecureRandom that feeds freshEntropy.
 */
package com.seldafen.tunnel.door

import com.seldafen.core.state.BackupRouteAnswer
import com.seldafen.core.state.BackupRouteFacts
import com.seldafen.core.state.BackupRouteWire
import com.seldafen.core.wire.DNSChoice
import com.seldafen.core.wire.FamilyPlan
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.identity.EpochEntry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import timber.log.Timber
import java.security.SecureRandom
import java.util.Base64

/**
 * Tunnel decisions asked of the native core through JSON doors: each call builds a request,
 * passes it through a door and reads the reply.
 */
object Registry {
    /**
     * Timber tag for the warnings ask logs.
     */
    private const val TAG = "NE"
    /**
     * Default Json instance: ask uses it to parse every reply, and dnsResolvers uses it to encode
     * DNSChoice.
     */
    val parser = Json

    /**
     * One SecureRandom shared by every freshEntropy call.
     */
    private val random = SecureRandom()

    /**
     * A failed door or an unreadable reply yields null; each caller carries its own default.
     */
    internal fun ask(name: String, request: JsonObject, door: (String) -> String?): JsonObject? {
        // A door that returns null skips parsing and yields null. Malformed JSON, or a reply that
        // is not a JSON object, throws inside the try and is caught as an Exception.
        return try {
            door(request.toString())?.let { parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            // Logs only the call name and the exception class, never the request or the reply.
            Timber.tag(TAG).w("registry: %s failed err=%s", name, e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag(TAG).w("registry: %s failed err=%s", name, e.javaClass.simpleName)
            null
        }
    }

    /** The interface MTU from the core; `null` when the reply carries none. */
    fun interfaceMtu(
        now: Long = System.currentTimeMillis() / 1000,
        door: (String) -> String? = { FvpnDoor.call("tunnel.interface_mtu", it) },
    ): Int? {
        // Sends a fixed class and an empty dial memory. `now` is in seconds: the default divides
        // milliseconds by 1000.
        val request = buildJsonObject {
            put("class", "phone")
            put("dial_memory", "")
            put("now", now)
        }
        // Unlike most readers here, this one has no isString check, so any primitive whose content
        // parses as an Int is taken as the MTU.
        return ask("tunnel.interface_mtu", request, door)
            ?.get("mtu")?.jsonPrimitive?.intOrNull
    }

    /** A tunnel dump projected by the core; `null` when the door fails. */
    fun dumpFacts(
        dump: String,
        nowSeconds: Long,
        door: (String) -> String? = { FvpnDoor.call("tunnel.dump_facts", it) },
    ): JsonObject? {
        // The reply is returned whole; this method checks none of its fields.
        val request = buildJsonObject {
            put("dump", dump)
            put("now_s", nowSeconds)
        }
        return ask("tunnel.dump_facts", request, door)
    }

    /**
     * On Demand's connect gate. Fail-open: without an answer, connecting is allowed.
     */
    fun ondemandMayConnect(
        now: Long,
        lastAttemptAt: Long?,
        door: (String) -> String? = { FvpnDoor.call("tunnel.ondemand_may_connect", it) },
    ): Boolean {
        val request = buildJsonObject {
            put("now", now)
            // A missing last attempt is sent as an explicit JSON null rather than leaving the key
            // out.
            put("last_connect_attempt_at", lastAttemptAt?.let { JsonPrimitive(it) } ?: JsonNull)
        }
        // Yields true whenever may_connect is absent or not a boolean, as well as when ask fails.
        return ask("tunnel.ondemand_may_connect", request, door)
            ?.get("may_connect")?.jsonPrimitive?.booleanOrNull ?: true
    }

    /**
     * One refill step through the core; `null` when the door fails or the reply is malformed.
     *
     * `entropy` defaults to a fresh value from [freshEntropy].
     */
    fun refillStep(
        state: RefillState,
        event: RefillEvent,
        now: Long,
        sessionExpiresAt: Long?,
        entropy: String = freshEntropy(),
        door: (String) -> String? = { FvpnDoor.call("tunnel.refill_step", it) },
    ): RefillOutcome? {
        // orNull writes each absent Long as JSON null, so due, last_connect_at, session_expires_at
        // and the Failed hints always appear as keys.
        val request = buildJsonObject {
            put("state", buildJsonObject {
                put("due", state.due.orNull())
                put("deferred", state.deferred)
                put("last_connect_at", state.lastConnectAt.orNull())
            })
            put("event", buildJsonObject {
                // The event kinds: Spend and Connect send only a kind. Start and Tick add
                // live_spares. Failed adds the attempt number, the retry hint and the next ticket
                // time.
                when (event) {
                    RefillEvent.Spend -> put("kind", "spend")
                    RefillEvent.Connect -> put("kind", "connect")
                    is RefillEvent.Start -> {
                        put("kind", "start")
                        put("live_spares", event.liveSpares)
                    }
                    is RefillEvent.Tick -> {
                        put("kind", "tick")
                        put("live_spares", event.liveSpares)
                    }
                    is RefillEvent.Failed -> {
                        put("kind", "failed")
                        put("attempt", event.attempt)
                        put("retry_after_secs", event.retryAfterSecs.orNull())
                        put("next_ticket_at", event.nextTicketAt.orNull())
                    }
                }
            })
            put("now", now)
            put("session_expires_at", sessionExpiresAt.orNull())
            put("entropy", entropy)
        }
        // The reply must hold a `state` object and a boolean `mint`. Without either, the whole
        // step is null.
        val object_ = ask("tunnel.refill_step", request, door) ?: return null
        val content = object_["state"] as? JsonObject ?: return null
        val mint = object_["mint"]?.jsonPrimitive?.booleanOrNull ?: return null
        // Inside `state`, a missing due or last_connect_at becomes null and a missing deferred
        // becomes false. So a reply of state {} with mint true still gives RefillState(null,
        // false, null).
        return RefillOutcome(
            state = RefillState(
                due = content["due"]?.jsonPrimitive?.longOrNull,
                deferred = content["deferred"]?.jsonPrimitive?.booleanOrNull ?: false,
                lastConnectAt = content["last_connect_at"]?.jsonPrimitive?.longOrNull,
            ),
            mint = mint,
        )
    }

    /**
     * Number of hops to request. Without an answer, an Always setting keeps its own hops and
     * any other setting gets a single hop.
     */
    fun hopsRequested(
        setting: HopSetting,
        maxHops: Int,
        door: (String) -> String? = { FvpnDoor.call("any.hops_requested", it) },
    ): Int {
        val request = buildJsonObject {
            put("setting", setting.wireValue)
            put("max_hops", maxHops)
        }
        // hops must be a non-string primitive holding an Int, so "2" in quotes counts as no
        // answer. On no answer, an Always setting with hops 3 gives 3 and any other setting gives
        // 1. maxHops goes only into the request; the fallback does not read it.
        return (ask("any.hops_requested", request, door)?.get("hops") as? JsonPrimitive)
            ?.takeUnless { it.isString }?.intOrNull ?: if (setting.isAlways) setting.hops else 1
    }

    /**
     * The hop setting to fall back to after a failure with [code]; `null` when the door fails
     * or the reply names no known setting.
     */
    fun hopDegrade(
        setting: HopSetting,
        code: ReasonCode,
        door: (String) -> String? = { FvpnDoor.call("tunnel.hop_degrade", it) },
    ): HopSetting? {
        val request = buildJsonObject {
            put("setting", setting.wireValue)
            put("code", code.id)
        }
        // The reply must name a setting as a string that equals some HopSetting's wireValue. An
        // unknown word gives null, just as a failed door does.
        return (ask("tunnel.hop_degrade", request, door)?.get("setting") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?.let { word -> HopSetting.entries.firstOrNull { it.wireValue == word } }
    }

    /**
     * The address family plan for the given addresses; `null` when the door fails or a claim
     * is malformed.
     */
    fun familyPlan(
        v4: String,
        v6: String?,
        ipv6: Boolean = true,
        door: (String) -> String? = { FvpnDoor.call("tunnel.family_plan", it) },
    ): FamilyPlan? {
        val request = buildJsonObject {
            put("v4", v4)
            // A missing v6 address is sent as JSON null.
            put("v6", v6?.let { JsonPrimitive(it) } ?: JsonNull)
            put("ipv6", ipv6)
        }
        // familyPlanOf turns the reply into a plan only when both claims parse.
        return ask("tunnel.family_plan", request, door)?.let(::familyPlanOf)
    }

    /** Any missing or mistyped field yields null. */
    private fun familyPlanOfClaim(reply: JsonObject, name: String): FamilyPlan.Claim? {
        // Each `return null` inside the constructor arguments leaves the function at once. address
        // must be a string, prefix a non-string Int and carried a non-string boolean.
        val object_ = reply[name] as? JsonObject ?: return null
        return FamilyPlan.Claim(
            address = (object_["address"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null,
            prefixLength = (object_["prefix"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull ?: return null,
            carried = (object_["carried"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
                ?: return null,
        )
    }

    /**
     * The v6 claim is required just like v4, whatever ipv6 flag the request carried, so one bad
     * claim voids the whole plan.
     */
    internal fun familyPlanOf(reply: JsonObject): FamilyPlan? {
        val v4 = familyPlanOfClaim(reply, "v4") ?: return null
        val v6 = familyPlanOfClaim(reply, "v6") ?: return null
        return FamilyPlan(v4, v6)
    }

    /**
     * Whether the voucher is discarded after a failed connect; false when the door gives no
     * answer.
     */
    fun discardsVoucher(
        code: ReasonCode,
        headerWasSent: Boolean,
        door: (String) -> String? = {
            FvpnDoor.call("tunnel.connect_discard_voucher", it)
        },
    ): Boolean {
        val request = buildJsonObject {
            put("code", code.id)
            put("header_was_sent", headerWasSent)
        }
        // With no answer the voucher is kept (false).
        return ask("tunnel.connect_discard_voucher", request, door)
            ?.get("discard")?.jsonPrimitive?.booleanOrNull ?: false
    }

    /**
     * The resolvers for the tunnel; `null` when the door fails or the reply is malformed.
     */
    fun dnsResolvers(
        choice: DNSChoice,
        custom: List<String>,
        exit: List<String>,
        v4: Boolean,
        v6: Boolean,
        door: (String) -> String? = { FvpnDoor.call("tunnel.dns_resolvers", it) },
    ): ResolverReply? {
        val request = buildJsonObject {
            // The choice is encoded with its own serializer, so its JSON shape follows DNSChoice
            // rather than being built here.
            put("choice", parser.encodeToJsonElement(DNSChoice.serializer(), choice))
            put("custom", JsonArray(custom.map(::JsonPrimitive)))
            put("exit", JsonArray(exit.map(::JsonPrimitive)))
            put("v4", v4)
            put("v6", v6)
        }
        val object_ = ask("tunnel.dns_resolvers", request, door) ?: return null
        val array = object_["servers"] as? JsonArray ?: return null
        val servers = array.map {
            (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content ?: return null
        }
        // sentinel must be a real JSON boolean; a quoted "true" makes the whole reply null.
        val sentinel = (object_["sentinel"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
            ?: return null
        return ResolverReply(servers, sentinel)
    }

    /**
     * One step of the registration state machine; `null` when the door fails or the reply is
     * malformed.
     */
    fun registerStep(
        state: RegisterState,
        deviceHash: String,
        now: Long,
        entropy: Long,
        event: RegisterEvent,
        door: (String) -> String? = { FvpnDoor.call("app.register_step", it) },
    ): RegisterStep? {
        // An absent state hash or last transport is written as JSON null.
        val request = buildJsonObject {
            put("state", buildJsonObject {
                put("hash", state.hash?.let { JsonPrimitive(it) } ?: JsonNull)
                put("failures", state.failures)
                put("not_before", state.notBefore)
                put("last_transport", state.lastTransport?.let { JsonPrimitive(it) } ?: JsonNull)
            })
            // The device hash goes at the top level, apart from the hash kept in the state.
            put("hash", deviceHash)
            put("now_s", now)
            put("entropy", entropy)
            put("event", buildJsonObject {
                when (event) {
                    is RegisterEvent.BeforeCall -> {
                        put("kind", "before_call")
                        put("user", event.user)
                    }
                    is RegisterEvent.Answer -> {
                        put("kind", "register_answer")
                        put("status", event.status)
                        // The answer body is always sent as an empty string; only status and the
                        // retry hint carry data.
                        put("body", "")
                        put("retry_after", event.retryAfter.orNull())
                    }
                    is RegisterEvent.Transport -> {
                        put("kind", "register_transport")
                        put("code", event.code.id)
                    }
                    is RegisterEvent.CallAnswer -> {
                        put("kind", "call_answer")
                        put("code", event.code.id)
                        put("resent", event.resent)
                    }
                }
            })
        }
        // A reply is only returned once parseRegisterStep accepts it.
        return ask("app.register_step", request, door)?.let { parseRegisterStep(it) }
    }

    @Suppress("CyclomaticComplexMethod")
    private fun parseRegisterStep(obj: JsonObject): RegisterStep? {
        // failures and not_before are required non-string numbers. hash and last_transport are
        // optional, and a non-string value there becomes null instead of failing the step.
        val content = obj["state"] as? JsonObject ?: return null
        val restored = RegisterState(
            hash = (content["hash"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            failures = content.registerStepNumber("failures") ?: return null,
            notBefore = content.registerStepNumber("not_before") ?: return null,
            lastTransport = (content["last_transport"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
        )
        // `do` must be a string matching some RegisterDo word, or the step is null.
        val word = (obj["do"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val rd = RegisterDo.entries.firstOrNull { it.word == word } ?: return null
        // code is optional: a missing or unknown id leaves reason null without failing.
        val reason = (obj["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.let { c -> ReasonCode.entries.firstOrNull { it.id == c } }
        // REFUSE is the only action that needs a reason. Every other action accepts a null reason.
        if (rd == RegisterDo.REFUSE && reason == null) return null
        return RegisterStep(restored, rd, reason)
    }

    /**
     * A quoted "5" is rejected, and so is a fraction such as 5.5, since longOrNull gives null for
     * it.
     */
    private fun JsonObject.registerStepNumber(name: String): Long? =
        (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

    /**
     * The backup-route decision; `null` when the door fails.
     */
    fun backupRoute(
        facts: BackupRouteFacts,
        door: (String) -> String? = { FvpnDoor.call("any.backup_route", it) },
    ): BackupRouteAnswer? {
        // BackupRouteWire owns both the request layout and the reading of the answer. This method
        // only carries them through the door.
        val request = BackupRouteWire.request(facts)
        return ask("any.backup_route", request, door)
            ?.let(BackupRouteWire::answer)
    }

    /**
     * Round-trip time and class of [location] from the connect memory; `null` when the door
     * fails or the reply has no usable place.
     */
    fun memoryView(
        memory: String,
        today: Long,
        location: String,
        door: (String) -> String? = { FvpnDoor.call("tunnel.memory_view", it) },
    ): Pair<Int, Int>? {
        val request = buildJsonObject {
            put("memory", memory)
            put("today", today)
            put("loc", location)
        }
        // memoryView and memoryCaps use the same door name with different requests. This one sends
        // today and loc and reads `place`; memoryCaps sends now_s and reads `caps`.
        val object_ = ask("tunnel.memory_view", request, door)
        val place = object_?.get("place") as? JsonObject ?: return null
        val rtt = (place["rtt_ms"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: return null
        val priceClass = (place["class"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull ?: return null
        // The round-trip time is read as Long and clamped to Int, so 3000000000 becomes
        // 2147483647. The pair is (rtt in ms, class).
        return minOf(rtt, Int.MAX_VALUE.toLong()).toInt() to priceClass
    }

    /**
     * Flags read from the `caps` object of a memory reply.
     */
    data class MemoryCaps(val policed: Boolean, val probation: Boolean)

    /**
     * Policing and probation flags from the connect memory; `null` when the door fails or the
     * reply has no usable caps.
     */
    fun memoryCaps(
        memory: String,
        nowSeconds: Long,
        door: (String) -> String? = { FvpnDoor.call("tunnel.memory_view", it) },
    ): MemoryCaps? {
        val request = buildJsonObject {
            put("memory", memory)
            put("now_s", nowSeconds)
        }
        val object_ = ask("tunnel.memory_view", request, door)
        val caps = object_?.get("caps") as? JsonObject ?: return null
        // Both flags must be non-string booleans; either one missing makes the result null.
        return MemoryCaps(
            policed = (caps["policed"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: return null,
            probation = (caps["probation"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
                ?: return null,
        )
    }

    /**
     * Rows read from a signed catalog document; an empty `placementCc` leaves the placement
     * fields out of the request.
     */
    fun catalogRows(
        document: ByteArray,
        signature: ByteArray,
        placementCc: String = "",
        networkAware: Boolean = true,
        door: (String) -> String? = { FvpnDoor.call("app.catalog_rows", it) },
    ): JsonObject? {
        val request = buildJsonObject {
            // The document and signature bytes are decoded as UTF-8 text for the JSON request.
            put("doc", document.decodeToString())
            put("sig", signature.decodeToString())
            // networkAware is sent only together with a non-empty placement country; otherwise
            // both keys are left out.
            if (placementCc.isNotEmpty()) {
                put("placement_cc", placementCc)
                put("network_aware", networkAware)
            }
        }
        return ask("app.catalog_rows", request, door)
    }

    /**
     * The epoch this device answers to for [tier], read from the signed catalog document.
     * A null entry means the reply carries no epoch; `null` means the door failed or the
     * reply is malformed.
     */
    fun mintEpoch(
        document: ByteArray,
        signature: ByteArray,
        tier: Tier,
        now: Long,
        door: (String) -> String? = { FvpnDoor.call("app.mint_epoch", it) },
    ): EpochAnswer? {
        val request = buildJsonObject {
            put("doc", document.decodeToString())
            put("sig", signature.decodeToString())
            put("tier", tier.wireValue)
            put("now", now)
        }
        val object_ = ask("app.mint_epoch", request, door) ?: return null
        val element = object_["epoch"]
        // Three cases: an object must parse fully or the answer is null. An explicit JSON null
        // gives EpochAnswer(null). A missing key reaches the else branch as Kotlin null and also
        // yields null.
        val entry: EpochEntry? = when (element) {
            is JsonObject -> epochEntry(element) ?: return null
            is JsonNull -> null
            else -> return null
        }
        return EpochAnswer(entry)
    }

    /**
     * Returns only string content; numbers and booleans count as missing.
     */
    private fun epochEntryText(obj: JsonObject, key: String): String? {
        return (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    /**
     * Returns only non-string numbers that fit in a Long.
     */
    private fun epochEntryNumber(obj: JsonObject, key: String): Long? {
        return (obj[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
    }

    private fun epochEntry(e: JsonObject): EpochEntry? {
        // A missing tier text never equals a wireValue, so it makes the entry null.
        val tier = Tier.entries.firstOrNull { it.wireValue == epochEntryText(e, "tier") } ?: return null
        // The standard Base64 alphabet is used; malformed input throws IllegalArgumentException,
        // which turns into null here.
        val spki = try {
            Base64.getDecoder().decode(epochEntryText(e, "spki") ?: return null)
        } catch (error: IllegalArgumentException) {
            return null
        }
        // id, started_at and expires_at are each required; any one missing voids the entry and
        // with it the whole mintEpoch answer.
        return EpochEntry(
            id = epochEntryText(e, "id") ?: return null,
            tier = tier,
            spki = spki,
            startedAt = epochEntryNumber(e, "started_at") ?: return null,
            expiresAt = epochEntryNumber(e, "expires_at") ?: return null,
        )
    }

    /**
     * Maps a Kotlin null to JSON null so optional numbers keep their key in the request.
     */
    private fun Long?.orNull(): JsonPrimitive = this?.let { JsonPrimitive(it) } ?: JsonNull

    internal fun freshEntropy(): String {
        val bytes = ByteArray(8)
        random.nextBytes(bytes)
        // Formats each byte as two lowercase hex digits, with negative bytes shown unsigned. Eight
        // bytes therefore always give 16 characters; for example 0x0a, 0xff, … begins "0aff".
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
