/*
 * Builds the JSON strings the shell sends to the core, one public method per verb. Each method
 * hands a builder block to the private `verb`, which writes the `k` tag first, runs the block and
 * turns the object into a string. `start` and `setChoice` share the `settings` helper, so both
 * write the same nested settings object. `answer` relies on `encode` to turn a `SessionAnswer`
 * into either a bare string or a nested object. Nothing is kept between calls, so the methods can
 * be called in any order.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.json.*

/**
 * The shell → core input: each verb is a `k`-tagged JSON object with snake_case keys,
 * returned as its string form.
 */
internal object SessionVerbs {

    // ---- Inputs ----------------------------------------------------------------------------

    fun catalog(doc: String?, code: ReasonCode?, avoidCc: List<String>, mtuLadder: Boolean, placementCc: String?): String =
        verb("catalog") {
            // `doc` and `placement_cc` are left out when null, but `avoid_cc` is always written,
            // as `[]` when the list is empty; for example ["de","fr"] gives
            // "avoid_cc":["de","fr"].
            doc?.let { put("doc", it) }
            code?.let { put("code", it.id) }
            put("avoid_cc", JsonArray(avoidCc.map(::JsonPrimitive)))
            put("mtu_ladder", mtuLadder)
            placementCc?.let { put("placement_cc", it) }
        }

    // With no `maxHops`, me("x", true) gives {"k":"me","tier":"x","carrier_ok":true}, with no
    // max_hops key.
    fun me(tier: String, carrierOk: Boolean, maxHops: Int? = null): String = verb("me") {
        put("tier", tier)
        put("carrier_ok", carrierOk)
        maxHops?.let { put("max_hops", it) }
    }

    fun start(
        intent: String,
        choice: String,
        settings: Settings,
        memory: String,
        improve: String,
        record: String?,
        recordRead: RecordRead,
        bootId: String,
        bootSalt: String,
        legacyHalt: LegacyHalt?,
    ): String = verb("start") {
        put("intent", intent)
        put("choice", choice)
        settings(settings)
        put("memory", memory)
        put("improve", improve)
        // Unlike the optional keys in `catalog`, `record` is written as an explicit JSON null, so
        // the key is always there.
        put("record", record?.let(::JsonPrimitive) ?: JsonNull)
        put("record_read", recordRead.word)
        put("boot_id", bootId)
        put("boot_salt", bootSalt)
        // `legacy_halt` is always present, either as null or as an object with exactly `code`, `n`
        // and `at_s`.
        put(
            "legacy_halt",
            legacyHalt?.let { halt -> buildJsonObject { put("code", halt.code); put("n", halt.n); put("at_s", halt.atSeconds) } }
                ?: JsonNull,
        )
    }

    fun stop(by: String): String = verb("stop") { put("by", by) }

    fun tick(cpFailed: Boolean): String = verb("tick") {
        put("cp_failed", cpFailed)
    }

    fun underlay(up: Boolean): String = verb("underlay") { put("up", up) }
    // These verbs pass no block, so the default empty body leaves only the tag, for example
    // {"k":"suspend"}.
    fun pathChanged(): String = verb("path_changed")
    fun suspend(): String = verb("suspend")
    fun wake(): String = verb("wake")
    fun recheck(): String = verb("recheck")
    fun capture(on: Boolean): String = verb("capture") { put("on", on) }

    fun setChoice(choice: String, settings: Settings): String = verb("set_choice") {
        put("choice", choice); settings(settings)
    }

    // Here `ev` is an object such as {"revoked": id}, while `pushBudgetLow` sends `ev` as the bare
    // string "budget_low". The reader of "push" must therefore accept both shapes.
    fun pushRevoked(code: ReasonCode): String = verb("push") {
        putJsonObject("ev") { put("revoked", code.id) }
    }

    fun pushBudgetLow(): String = verb("push") { put("ev", JsonPrimitive("budget_low")) }

    /** A one-shot I/O result, correlated by [id]. */
    fun answer(id: Int, answer: SessionAnswer, install: Install? = null): String = verb("answer") {
        put("id", id)
        put("answer", encode(answer))
        // The `install` object is added only when a snapshot is passed. Inside it, `budget` and
        // `bytes_used` are written as null rather than left out.
        install?.let { snapshot ->
            put("install", buildJsonObject {
                put("budget", snapshot.budget?.let(::JsonPrimitive) ?: JsonNull)
                put("bytes_used", snapshot.bytesUsed?.let(::JsonPrimitive) ?: JsonNull)
                put("banked", snapshot.banked)
                put("udp_marked", snapshot.udpMarked)
            })
        }
    }

    // Answers without data become bare strings, and answers with data become one-key objects whose
    // key names the case. Because this `when` is an expression with no else branch, the compiler
    // makes it cover every case.
    fun encode(answer: SessionAnswer): JsonElement = when (answer) {
        SessionAnswer.Done -> JsonPrimitive("done")
        SessionAnswer.HandedOff -> JsonPrimitive("handed_off")
        SessionAnswer.Declined -> JsonPrimitive("declined")
        SessionAnswer.Plain -> JsonPrimitive("plain")
        is SessionAnswer.Failed -> buildJsonObject { put("failed", answer.code.id) }
        is SessionAnswer.SwappedBroken -> buildJsonObject { put("swapped_broken", answer.code.id) }
        is SessionAnswer.Refused -> buildJsonObject {
            putJsonObject("refused") {
                put("code", answer.code.id)
                put("retry_after_ms", answer.retryAfterMs?.let(::JsonPrimitive) ?: JsonNull)
                put("from", answer.from)
                put("holds_path", answer.holdsPath)
                // Omitted when there is no address.
                answer.ip?.let { put("ip", it) }
            }
        }
        is SessionAnswer.Connected -> buildJsonObject {
            putJsonObject("connected") {
                put("expires_at", answer.facts.expiresAtMs)
                put("install", answer.facts.install)
                put("had_transit_hop", answer.facts.hadTransitHop)
                put("sent_transit_cc", answer.facts.sentTransitCc)
                put("on_carrier", answer.facts.onCarrier)
                put("qlink", answer.facts.qlink)
                put("pq_wanted", answer.facts.pqWanted)
                // JSON null when there is no hint.
                put("carrier_hint", answer.facts.carrierHint?.let(::JsonPrimitive) ?: JsonNull)
                // Omitted when the server gives no remaining daily budget.
                answer.facts.remainingToday?.let { put("remaining_today", it) }
            }
        }
    }

    // ---- Plumbing --------------------------------------------------------------------------

    private fun verb(k: String, body: JsonObjectBuilder.() -> Unit = {}): String =
        buildJsonObject {
            // `k` is put before the body runs, so it comes first in the output string.
            put("k", k)
            body()
        }.toString()

    private fun JsonObjectBuilder.settings(settings: Settings) {
        // `kill_switch` and `hops` are always written, while `auto_switch_off` and `mesh` appear
        // only when true, so a false value is sent as a missing key. For example, Settings(true,
        // "2", false) gives {"kill_switch":true,"hops":"2"}.
        putJsonObject("settings") {
            put("kill_switch", settings.killSwitch)
            put("hops", settings.hops)
            if (settings.autoSwitchOff) put("auto_switch_off", true)
            if (settings.mesh) put("mesh", true)
        }
    }

    /** The user's settings, as the core reads them. */
    data class Settings(val killSwitch: Boolean, val hops: String, val autoSwitchOff: Boolean, val mesh: Boolean = false)

    /** A halt carried over from an earlier record. */
    data class LegacyHalt(val code: String, val n: Int, val atSeconds: Long)
}
