package com.seldafen.tunnel.qlink

import com.seldafen.jni.QLinkInput
import com.seldafen.tunnel.door.Registry
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Builds the QLinkInput documents for the engine and strips endpoint lines
 * from documents.
 */
object QLinkHop {
    /** Platform name written into the config document. */
    const val PLATFORM = "android"

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Input for `QLinkInput.hopFromConnect`. [route], when given, is passed on
     * as its JSON text.
     */
    fun input(answer: String, document: String, route: RouteFacts? = null): String =
        QLinkInput.hopFromConnect(answer, document, route?.json()?.toString())

    /** Input for `QLinkInput.replan`. */
    fun replanInput(answer: String, document: String, exitPubkey: String): String =
        QLinkInput.replan(answer, document, exitPubkey)

    /**
     * Drops the `endpoint=` and `relay_endpoint=` lines from [document].
     */
    @Throws(IOException::class)
    fun strip(document: String): String = document.lineSequence()
        .filterNot { it.startsWith("endpoint=") || it.startsWith("relay_endpoint=") }
        .joinToString("\n")

    /** Config document with platform, build, always-two flag and optional evidence policy. */
    fun config(
        build: Int,
        alwaysTwo: Boolean,
        evidencePolicy: JsonObject? = null,
    ): String = buildJsonObject {
        put("platform", PLATFORM)
        put("build", build)
        put("always_two", alwaysTwo)
        // A null policy leaves the key out rather than writing JSON null.
        evidencePolicy?.let { put("evidence_policy", it) }
    }.toString()

    /**
     * The optional top-level `evidence_policy` object of the catalog document,
     * or null when the document is missing, has none, or does not decode.
     */
    fun evidencePolicy(catalogDocument: String?): JsonObject? = runCatching {
        catalogDocument?.let {
            // `.jsonObject` throws when the top level is not an object, and runCatching turns that
            // into null. An `evidence_policy` that is present but not an object also gives null.
            json.parseToJsonElement(it).jsonObject["evidence_policy"] as? JsonObject
        }
    }.getOrNull()

    /** Whether the catalog document parses as a JSON object. */
    fun parses(catalogDocument: String?): Boolean = runCatching {
        // A null document gives false, as does text that fails to parse or whose top level is an
        // array or primitive.
        catalogDocument?.let { json.parseToJsonElement(it).jsonObject } != null
    }.getOrDefault(false)

    /**
     * The policed/fwd memory-cap decision: policed when the caps are policed,
     * fwd when they are policed or on probation.
     *
     * [read] is injectable for testing; by default it reads [Registry.memoryCaps].
     */
    fun capDecision(
        previous: CapDecision?,
        memory: String,
        nowSeconds: Long,
        read: (String, Long) -> Registry.MemoryCaps? = { m, l -> Registry.memoryCaps(m, l) },
    ): CapDecision {
        // Null caps leave both flags false. Probation alone sets only fwd: caps with policed=false
        // and probation=true give (policed=false, fwd=true).
        val caps = read(memory, nowSeconds)
        // With previous (policed=true, fwd=false) and caps on probation, the result is (true,
        // true).
        val prior = CapDecision(
            policed = caps?.policed == true,
            fwd = caps?.let { it.policed || it.probation } == true,
        )
        // Monotonic: a flag set by the previous decision is never cleared.
        return if (previous == null) prior else CapDecision(
            policed = previous.policed || prior.policed,
            fwd = previous.fwd || prior.fwd,
        )
    }

    /**
     * One-shot forwarder retry: sets fwd when [fwdOnce] is true, never clears
     * a flag.
     */
    fun forwarderRetry(d: CapDecision, fwdOnce: Boolean): CapDecision =
        if (fwdOnce) d.copy(fwd = true) else d

    /** Memory-cap decision: policed and fwd flags. */
    data class CapDecision(val policed: Boolean, val fwd: Boolean)

    /** Route facts passed to the engine; optional flags default to off. */
    data class RouteFacts(
        val fwdSent: Boolean,
        val marketRelay: Boolean,
        val hops: Int,
        val forcedAlways: Boolean,
        val userAutomatic: Boolean,
        val relayCause: String?,
        val location: String,
        val twoHopsOk: Boolean = false,
        val fwdRetry: Boolean = false,
        val continues: Boolean = false,
        val rotation: Boolean = false,
        val policePrior: Boolean = false,
        val cdnCeilingMs: Int? = null,
        val entryFirst: Boolean = false,
    ) {
        fun json(): JsonObject = buildJsonObject {
            put("fwd_sent", fwdSent)
            put("market_relay", marketRelay)
            put("hops", hops)
            put("forced_always", forcedAlways)
            put("user_automatic", userAutomatic)
            // relay_cause, like cdn_ceiling_ms below, is left out when null.
            relayCause?.let { put("relay_cause", it) }
            put("location", location)
            put("two_hops_ok", twoHopsOk)
            put("fwd_retry", fwdRetry)
            // These four flags appear only when true, so off is sent as an absent key. two_hops_ok
            // and fwd_retry are always written, even when false.
            if (continues) put("continues", true)
            if (rotation) put("rotation", true)
            if (policePrior) put("police_prior", true)
            if (entryFirst) put("entry_first", true)
            cdnCeilingMs?.let { put("cdn_ceiling_ms", it) }
        }
    }
}
