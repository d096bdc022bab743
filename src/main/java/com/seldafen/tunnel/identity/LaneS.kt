/*
 * Keeps one wallet string and up to MAX_LABELS labels keyed by the hex SHA-256 of a voucher nonce,
 * and persists them as a single JSON blob through a LaneStore tagged with an epoch. ask starts
 * work through FvpnObs and returns an ObsAsk whose callbacks either settle an answer or free the
 * token, and settle then updates the wallet and labels and saves them. Every entry point takes the
 * lock and calls sync first, so a changed store epoch clears state before it is read.
 * connectAnswer builds the connect_answer JSON and attaches the wallet only on the first call of a
 * UTC day whose save succeeds.
 */
package com.seldafen.tunnel.identity

import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.jni.FvpnObs
import com.seldafen.jni.FvpnObsAsk
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * nowSeconds gives Unix seconds, and day numbers come from it. The default Memory store loads
 * nothing and reports every save as successful.
 */
class LaneS(private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
            private val store: LaneStore = LaneStore.Memory) {
    private val lock = Any()
    private var epoch = store.epoch()

    private var wallet: String? = null
    // -1 means the wallet has not been handed out on any day, so the first connectAnswer after a
    // reset can include it.
    private var handedDay: Long = -1
    // nonce hash -> (label JSON, net); the eldest entry is evicted beyond MAX_LABELS
    private val labels = object : LinkedHashMap<String, Pair<String, String>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, String>>?) = size > MAX_LABELS
    }

    // Returns null when either document part is missing, or when FVPN neither starts an ask nor asks for a label.
    fun ask(doc: ByteArray?, sig: ByteArray?, cohort: Boolean, net: String, build: Int): ObsAsk? {
        if (doc == null || sig == null) return null
        // The epoch is read together with the wallet, and settle compares it again later. The
        // FvpnObs calls run outside the lock.
        val (w, askedAt) = synchronized(lock) { sync(); wallet to epoch }
        val ask = FvpnObs.begin(doc, sig, w, cohort, nowSeconds(), PLATFORM, build)
        val asksLabel = FvpnObs.asksLabel(doc, sig, PLATFORM, build)
        if (ask == null && !asksLabel) return null
        return ObsAsk(
            ask?.blindedHex,
            asksLabel,
            { a -> settle(ask, a, net, askedAt) },
            { ask?.free() },
        )
    }

    // Drops all in-memory state when the store reports a different epoch.
    private fun sync() {
        val now = store.epoch()
        if (now == epoch) return
        epoch = now
        wallet = null; handedDay = -1; labels.clear()
    }

    // This sits after the field initializers, so the loaded values are not overwritten by the
    // defaults declared above.
    init { store.load(nowSeconds())?.let { adopt(it) } }

    private fun adopt(blob: String) {
        // A blob that cannot be parsed as an object leaves every field at its default.
        val o = runCatching { json.parseToJsonElement(blob).jsonObject }.getOrNull() ?: return
        // A wallet whose "day" is 0 is not adopted.
        wallet = (o["wallet"] as? JsonObject)?.takeUnless { (it["day"] as? JsonPrimitive)?.longOrNull == 0L }?.toString()
        handedDay = (o["handed_day"] as? JsonPrimitive)?.longOrNull ?: -1
        (o["labels"] as? JsonArray)?.forEach { el ->
            val e = el as? JsonObject ?: return@forEach
            val h = (e["nonce_hash"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
            val label = e["label"] ?: return@forEach
            // The label is kept as raw JSON text. An entry without nonce_hash or label is skipped,
            // and a missing net becomes "".
            labels[h] = label.toString() to ((e["net"] as? JsonPrimitive)?.contentOrNull ?: "")
        }
    }

    // The wallet is nested as parsed JSON and omitted if it does not parse. A label that does not
    // parse is written as null.
    private fun save(): Boolean = store.save(buildJsonObject {
        wallet?.let { runCatching { put("wallet", json.parseToJsonElement(it)) } }
        put("handed_day", handedDay)
        put("labels", buildJsonArray { labels.forEach { (h, lv) -> add(buildJsonObject { put("nonce_hash", h); put("net", lv.second); put("label", runCatching { json.parseToJsonElement(lv.first) }.getOrDefault(JsonNull)) }) } })
    }.toString(), epoch)

    fun setWallet(w: String): Boolean = synchronized(lock) { sync(); wallet = w; save() }

    private fun settle(token: FvpnObsAsk?, a: ObsAnswer, net: String, askedAt: Int) {
        // The label is computed before the lock is taken.
        val label = FvpnObs.label(a.answerBody.toByteArray(), 0)
        synchronized(lock) {
            sync()
            // An answer to an ask from an earlier epoch is discarded.
            if (askedAt != epoch) { token?.free(); return }
            val fresh = token?.finish(wallet, a.obsKey, a.obsSig, nowSeconds())
            if (fresh != null) {
                // A new token resets handedDay, so the new wallet can be handed out again on the
                // same day.
                if (keptToken(wallet, fresh)) handedDay = -1
                wallet = fresh
            }
            if (label != null) labels[hex(a.nonceHash)] = label to net
            save()
        }
    }

    fun labelFor(voucher: Voucher): Pair<String, String>? = synchronized(lock) {
        sync(); labels[hex(MessageDigest.getInstance("SHA-256").digest(voucher.nonce))]
    }

    // The wallet is handed out at most once per UTC day, and only if that can be saved.
    fun connectAnswer(answer: String, voucher: Voucher): String {
        val h = hex(MessageDigest.getInstance("SHA-256").digest(voucher.nonce))
        // For example, 90000 seconds gives day 1. floorDiv keeps times before the epoch on the
        // earlier day.
        val today = nowSeconds().floorDiv(SECONDS_A_DAY)
        val (label, net, wallet) = synchronized(lock) {
            sync()
            var t = wallet.takeIf { handedDay != today }
            if (t != null) {
                handedDay = today
                // If the save fails, the hand-out is rolled back so a later call can try again.
                if (!save()) { handedDay = -1; t = null }
            }
            val lv = labels[h]
            Triple(lv?.first, lv?.second, t)
        }
        return buildJsonObject {
            put("k", "connect_answer")
            put("answer", Base64.getEncoder().encodeToString(answer.toByteArray()))
            put("nonce_hash", h)
            put("paid", voucher.tier != Tier.FREE)
            put("label", label?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() } ?: JsonNull)
            put("label_net", net ?: "")
            put("wallet", wallet)
        }.toString()
    }

    companion object {
        const val MAX_LABELS = 16
        private const val PLATFORM = "android"
        private const val SECONDS_A_DAY = 86400L
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Negative statuses are clamped, so -5 becomes 0.
         */
        fun sessobsAnswered(status: Int): String =
            "{\"k\":\"sessobs_answered\",\"status\":${status.coerceAtLeast(0)}}"

        private fun tokenOf(wallet: String?): JsonElement? = wallet?.let { runCatching { json.parseToJsonElement(it).jsonObject["token"] }.getOrNull() }

        // True when the new wallet carries a token that differs from the old wallet's.
        internal fun keptToken(before: String?, after: String): Boolean =
            tokenOf(after).let { it != null && it != tokenOf(before) }

        /**
         * Each byte becomes two lowercase hex digits, with -1 written as "ff", so a SHA-256 digest
         * yields 64 characters.
         */
        private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    }
}
