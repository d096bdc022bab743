package com.seldafen.tunnel.ip

import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.door.Registry
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The engine's IP doors reachable from Kotlin: `app.ip_view`, `app.ip_key`,
 * `any.ip_mint`, `any.ip_claim` and `any.ip_answer`.
 *
 * Every call sends one JSON object to the door and reads the reply as a JSON
 * object. No call throws: a failing door is logged by its exception class only
 * and the call yields null. Keys cross the JSON wire as base64 strings.
 */
object IpDoor {
    /**
     * The standard alphabet with padding and no line breaks is used for every key put on the wire.
     */
    private val b64 = Base64.getEncoder()
    /**
     * This decoder takes only the standard alphabet and is used for key, session_sk and
     * session_pk.
     */
    private val unb64 = Base64.getDecoder()

    /**
     * The read-only view: [input] goes to `app.ip_view` as is and the reply
     * object comes back. Null = door off or an unreadable reply.
     */
    fun view(input: JsonObject, door: (String) -> String? = { FvpnDoor.call("app.ip_view", it) }): JsonObject? =
        try {
            // LinkageError is not an Exception, so the second catch is what turns an
            // UnsatisfiedLinkError from a native door that is not loaded into null. The first
            // catch covers unparsable text and a reply that parses to something other than an
            // object, where jsonObject throws.
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            // Only the class name is logged, never the message, so no text the exception carries
            // from the input or reply reaches the log. Every door call below follows the same
            // pattern.
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_view", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_view", e.javaClass.simpleName)
            null
        }

    /**
     * The key plane: `{"op":"new"|"import"|"code",...}` on `app.ip_key` →
     * [keyOut]. Never throws; null = door off.
     */
    fun newKey(door: (String) -> String? = { FvpnDoor.call("app.ip_key", it) }): IpKeyOut? {
        // The new op carries nothing beyond op itself.
        val input = buildJsonObject { put("op", "new") }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        }
        return keyOut(out)
    }

    /**
     * Imports a key from its code via the import op on app.ip_key. The reply is read by keyOut, so
     * a missing or mistyped part gives null.
     */
    fun importCode(code: String, door: (String) -> String? = { FvpnDoor.call("app.ip_key", it) }): IpKeyOut? {
        val input = buildJsonObject {
            put("op", "import")
            put("code", code)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        }
        return keyOut(out)
    }

    /**
     * Asks app.ip_key for the code and qr of an existing key, sent as base64. The reply is read by
     * keyOut.
     */
    fun codeOf(key: ByteArray, door: (String) -> String? = { FvpnDoor.call("app.ip_key", it) }): IpKeyOut? {
        val input = buildJsonObject {
            put("op", "code")
            put("key", b64.encodeToString(key))
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        }
        return keyOut(out)
    }

    /** The new-address planner: `{"op":"new_address",...}` on `app.ip_key`. */
    fun newAddressPlan(lost: Boolean, door: (String) -> String? = { FvpnDoor.call("app.ip_key", it) }): NewAddressPlan? {
        val input = buildJsonObject {
            put("op", "new_address")
            put("lost", lost)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ip_key", e.javaClass.simpleName)
            null
        }
        // A null here covers both a door that is off and a failed call.
        if (out == null) return null
        // Only the exact strings move and release_lost are accepted. Any other step, or a
        // non-string one, voids the whole plan rather than falling back to a default.
        val step = str(out["step"] ?: return null)?.takeIf { it == "move" || it == "release_lost" } ?: return null
        fun flag(key: String): Boolean? =
            (out[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
        // Either flag missing or mistyped makes the whole plan null.
        val newKey = flag("new_key") ?: return null
        val showCode = flag("show_code") ?: return null
        return NewAddressPlan(step, newKey, showCode)
    }

    /** The key reply `{key, code, qr}`; null when any part is missing or the key is not base64. */
    private fun keyOut(out: JsonObject?): IpKeyOut? {
        if (out == null) return null
        val key = str(out["key"] ?: return null) ?: return null
        // java.util.Base64 throws IllegalArgumentException on input that is not standard base64.
        // runCatching maps that to null, so a bad key voids the reply even when code and qr are
        // present.
        val bytes = runCatching { unb64.decode(key) }.getOrNull() ?: return null
        val code = str(out["code"] ?: return null) ?: return null
        val qr = str(out["qr"] ?: return null) ?: return null
        return IpKeyOut(bytes, code, qr)
    }

    /**
     * Phase 1 of the mint on `any.ip_mint` (`phase` = `ask`): the engine builds
     * the body to post and the pending state for [mintSettle]. Null = door off
     * or no body in the reply. Never throws.
     *
     * @param door test seam (real = `FvpnDoor.call("any.ip_mint", …)`).
     */
    internal fun mintAsk(
        body: String,
        wallet: JsonElement,
        key: Boolean,
        addonLive: Boolean,
        premium: Boolean,
        wantNew: Boolean,
        ipKeys: JsonArray,
        now: Long,
        door: ((String) -> String?)? = null,
    ): Pair<String, JsonObject?>? {
        val input = buildJsonObject {
            put("phase", "ask")
            put("body", body)
            put("wallet", wallet)
            put("key", key)
            put("addon_live", addonLive)
            put("premium", premium)
            // signer is always sent as mk, and no parameter changes it.
            put("signer", "mk")
            put("want_new", wantNew)
            put("ip_keys", ipKeys)
            put("now", now)
        }
        // A null door means the real native call, which is resolved per invocation.
        val call: (String) -> String? = door ?: { FvpnDoor.call("any.ip_mint", it) }
        val out = try {
            call(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_mint", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_mint", e.javaClass.simpleName)
            null
        }
        if (out == null) return null
        val raw = str(out["body"] ?: return null) ?: return null
        // A missing or non-object pending still returns the body, paired with null.
        return Pair(raw, out["pending"] as? JsonObject)
    }

    /**
     * Phase 2 of the mint on `any.ip_mint` (`phase` = `settle`): the engine folds
     * the [answer] to the posted body into the wallet. [pending] is the state
     * [mintAsk] returned. Null = door off or no wallet in the reply. Never throws.
     */
    internal fun mintSettle(
        pending: JsonObject,
        answer: String,
        wallet: JsonElement,
        addonLive: Boolean,
        door: ((String) -> String?)? = null,
    ): Settled? {
        val input = buildJsonObject {
            put("phase", "settle")
            put("pending", pending)
            put("answer", answer)
            put("wallet", wallet)
            put("addon_live", addonLive)
        }
        val call: (String) -> String? = door ?: { FvpnDoor.call("any.ip_mint", it) }
        val out = try {
            call(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_mint", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_mint", e.javaClass.simpleName)
            null
        }
        if (out == null) return null
        val w = out["wallet"] ?: return null
        // out["wallet"] is a JsonElement, so an explicit JSON null wallet is accepted as JsonNull.
        // A non-string keep and a non-object answer each become null on their own without voiding
        // the result.
        return Settled(wallet = w, keep = out["keep"]?.let { str(it) }, answer = out["answer"] as? JsonObject)
    }

    /** The settled wallet with the optional keep body and answer object. */
    class Settled(val wallet: JsonElement, val keep: String?, val answer: JsonObject?) {
        /**
         * Printing a Settled never shows the wallet, keep or answer.
         */
        override fun toString(): String = "Settled(..)"
    }
    /** The taken `ipn` (if any) and the wallet the engine returned with it. */
    class TakenIpn(val ipn: String?, val wallet: JsonElement) {
        /**
         * Printing a TakenIpn never shows the ipn or wallet.
         */
        override fun toString(): String = "TakenIpn(..)"
    }
    /** The move-answer booleans `{done,drop_ipn,clear_last}`. */
    class MoveAnswer(val done: Boolean, val dropIpn: Boolean, val clearLast: Boolean)

    /**
     * **`any.ip_claim` `connect`**: a [ConnectClaim], or a [ClaimMissing] when the
     * engine reports something missing. Null = door off, no wallet in the reply
     * or an unreadable claim.
     */
    internal fun claimConnect(
        wallet: JsonElement,
        key: ByteArray,
        pool: String,
        ipn: Boolean,
        now: Long,
        door: ((String) -> String?)? = null,
    ): Any? {
        val input = buildJsonObject {
            put("op", "connect")
            put("wallet", wallet)
            put("key", b64.encodeToString(key))
            put("pool", pool)
            put("ipn", ipn)
            put("now", now)
        }
        val call: (String) -> String? = door ?: { FvpnDoor.call("any.ip_claim", it) }
        val out = try {
            call(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        if (out == null) return null
        /**
         * The wallet is carried on as its JSON text, so a reply with "wallet": null yields the
         * four-character string null, not a Kotlin null.
         */
        val w = out["wallet"]?.toString() ?: return null
        // A `missing` reply names what the connect still needs.
        out["missing"]?.let { str(it) }?.let { return ClaimMissing(it, w) }
        /**
         * Any absent field (!!), non-object ip (as) or bad base64 (decode) throws inside
         * runCatching, and the whole claim becomes null. No partial ConnectClaim is ever built.
         * Callers get Any? and must tell ConnectClaim, ClaimMissing and null apart by type.
         */
        return runCatching {
            ConnectClaim(
                str(out["authorization"]!!)!!,
                unb64.decode(str(out["session_sk"]!!)!!),
                unb64.decode(str(out["session_pk"]!!)!!),
                out["ip"] as JsonObject,
                w,
            )
        }.getOrNull()
    }

    /** **`any.ip_claim` `keep`**: the keep body. Null = door off or no body. */
    internal fun keepBody(
        key: ByteArray,
        pool: String,
        ipa: String,
        door: ((String) -> String?)? = null,
    ): String? {
        val input = buildJsonObject {
            put("op", "keep")
            put("key", b64.encodeToString(key))
            put("pool", pool)
            put("ipa", ipa)
        }
        val call: (String) -> String? = door ?: { FvpnDoor.call("any.ip_claim", it) }
        val out = try {
            call(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        // The inner return null leaves keepBody at once when body is absent. A non-string body
        // also gives null.
        return out?.let { str(it["body"] ?: return null) }
    }

    /** **`any.ip_claim` `needs_ipd`**: whether the wallet needs an ipd. Null = door off or no boolean. */
    internal fun needsIpd(wallet: JsonElement, now: Long, door: ((String) -> String?)? = null): Boolean? {
        val input = buildJsonObject {
            put("op", "needs_ipd")
            put("wallet", wallet)
            put("now", now)
        }
        val call: (String) -> String? = door ?: { FvpnDoor.call("any.ip_claim", it) }
        val out = try {
            call(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        return out?.let { (it["needs_ipd"] as? JsonPrimitive)?.takeUnless { kind -> kind.isString }?.booleanOrNull }
    }

    /** **`any.ip_claim` `keep_pool`**: the pool to keep out of [pools], given the [last] one. */
    fun keepPool(pools: JsonArray, last: String?, door: ((String) -> String?)? = null): String? {
        val input = buildJsonObject {
            put("op", "keep_pool")
            put("pools", pools)
            // When last is null the field is left out of the object, not sent as JSON null.
            last?.let { put("last", it) }
        }
        val call: (String) -> String? = door ?: { FvpnDoor.call("any.ip_claim", it) }
        val out = try {
            call(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        return out?.let { str(it["pool"] ?: return null) }
    }

    /** **`any.ip_claim` `move`**: the move body for [pool] and [ipn]. Null = door off or no body. */
    fun moveBody(key: ByteArray, pool: String, ipn: String, door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) }): String? {
        val input = buildJsonObject {
            put("op", "move")
            put("key", b64.encodeToString(key))
            put("pool", pool)
            put("ipn", ipn)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        return out?.let { str(it["body"] ?: return null) }
    }

    /**
     * **`any.ip_claim` `move_answer`**: the move-answer booleans for the HTTP
     * [status]. Null = door off or a flag missing.
     */
    fun moveAnswer(status: Int, door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) }): MoveAnswer? {
        val input = buildJsonObject {
            put("op", "move_answer")
            put("status", status)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        if (out == null) return null
        fun flag(key: String) = (out[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
        // The flags are read in the order done, drop_ipn, clear_last. The first one missing or
        // mistyped makes the whole answer null.
        return MoveAnswer(flag("done") ?: return null, flag("drop_ipn") ?: return null, flag("clear_last") ?: return null)
    }

    /** **`any.ip_claim` `keep_answer`**: whether the keep for the HTTP [status] is spent. */
    fun keepAnswer(status: Int, door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) }): Boolean? {
        val input = buildJsonObject {
            put("op", "keep_answer")
            put("status", status)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        // The flag is read from the spend field, with the same non-string boolean rule as above.
        return out?.let { (it["spend"] as? JsonPrimitive)?.takeUnless { kind -> kind.isString }?.booleanOrNull }
    }

    /**
     * Takes the `ipn` out of [wallet] via [takeIpn] and puts it back unless it is
     * [token]. Null = door off.
     */
    fun dropIpn(wallet: JsonElement, token: String, now: Long, door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) }): JsonElement? {
        // The same door serves both take_ipn and the put-back, and a null from take_ipn is passed
        // on as null.
        val taken = takeIpn(wallet, now = now, door = door) ?: return null
        // An absent ipn, or one equal to token, returns the wallet as take_ipn left it, without an
        // ipn. For example, token a with taken ipn b and wallet {"x":1} gives {"x":1,"ipn":"b"}.
        val held = taken.ipn?.takeIf { it != token } ?: return taken.wallet
        // A wallet that is not an object is replaced outright. For example, a wallet of [] with a
        // held ipn b gives {"ipn":"b"}.
        val base: Map<String, JsonElement> = taken.wallet as? JsonObject ?: emptyMap()
        return JsonObject(base + ("ipn" to JsonPrimitive(held)))
    }

    /**
     * **`any.ip_claim` `take_ipn`**: the `ipn` (if any) and the wallet returned
     * with it. Null = door off or no wallet in the reply.
     */
    fun takeIpn(wallet: JsonElement, now: Long, door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) }): TakenIpn? {
        val input = buildJsonObject {
            put("op", "take_ipn")
            put("wallet", wallet)
            put("now", now)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        if (out == null) return null
        // A non-string ipn is treated as no ipn, not as an error.
        val ipn = out["ipn"]?.let { str(it) }
        // A reply with an ipn but no wallet still yields null.
        return TakenIpn(ipn, out["wallet"] ?: return null)
    }

    /**
     * **`any.ip_claim` `release`**: the release body, with `reason` `lost` or
     * `user`. Null = door off or no body.
     */
    fun releaseBody(
        key: ByteArray,
        pool: String,
        lost: Boolean,
        now: Long,
        door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) },
    ): String? {
        val input = buildJsonObject {
            put("op", "release")
            put("key", b64.encodeToString(key))
            put("pool", pool)
            // Only two reasons are ever sent: lost when lost is true, user otherwise.
            put("reason", if (lost) "lost" else "user")
            put("now", now)
        }
        val out = try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
        return out?.let { str(it["body"] ?: return null) }
    }

    /**
     * **`any.ip_answer`**: hands `{context, status, body, now}` to the door,
     * `now` only when given. Null = door off or the reply is not an object.
     */
    fun answer(context: String, status: Int, body: String, now: Long? = null, door: (String) -> String? = { FvpnDoor.call("any.ip_answer", it) }): JsonObject? {
        val input = buildJsonObject {
            put("context", context)
            put("status", status)
            put("body", body)
            // When now is null the field is omitted rather than sent as JSON null.
            now?.let { put("now", it) }
        }
        // The reply object is returned whole, and none of its fields are checked here.
        return try {
            door(input.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_answer", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_answer", e.javaClass.simpleName)
            null
        }
    }

    /** A JSON string's content, null for any other element. */
    private fun str(element: JsonElement): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
