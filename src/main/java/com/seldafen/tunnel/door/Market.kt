package com.seldafen.tunnel.door

import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.identity.MarketRow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import timber.log.Timber

/**
 * Offer row compiled by the native door's app.market verb from the market
 * document, its signature and the country code.
 */
internal object Market {
    /**
     * Compile the row from raw market document bytes and their signature.
     * Null on any absence or door failure. [door] is injectable so it can be
     * replaced by a fake.
     */
    fun row(
        document: ByteArray,
        signature: ByteArray,
        cc: String,
        door: (String) -> String? = { FvpnDoor.call("app.market", it) },
    ): MarketRow? {
        val root = rowObject(document, signature, cc, door) ?: return null
        // Strict key-by-key parse: an absent, null or wrong-type required key
        // yields null.
        return root.rowInt("hops")?.let { hops ->
            val useRelay = root.rowBool("use_relay")
                ?: return@let null
            val obfuscation = root.rowText("obfuscation")
                ?: return@let null
            val padding = root.rowText("padding")
                ?: return@let null
            // port_rotation_secs is optional: absent reads as 0.
            val secs = root.rowInt("port_rotation_secs") ?: 0
            val pq = root.rowBool("pq_psk")
                ?: return@let null
            val mtu = root.rowBool("mtu_ladder")
                ?: return@let null
            MarketRow(hops, useRelay, obfuscation, padding, secs, pq, mtu)
        }
    }

    /**
     * Quoted values are rejected, so "3" does not read as 3; a fraction, a null or a number
     * outside Int range also yields null.
     */
    private fun kotlinx.serialization.json.JsonObject.rowInt(key: String): Int? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString.not() }?.intOrNull

    /**
     * Only an unquoted boolean counts; the string "true" yields null.
     */
    private fun kotlinx.serialization.json.JsonObject.rowBool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString.not() }?.booleanOrNull

    /**
     * Only a quoted string counts; a number or JSON null yields null rather than its text.
     */
    private fun kotlinx.serialization.json.JsonObject.rowText(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * The door's row as the raw JSON object, or null on absence or door failure.
     */
    fun rowObject(
        document: ByteArray,
        signature: ByteArray,
        cc: String,
        door: (String) -> String? = { FvpnDoor.call("app.market", it) },
    ): kotlinx.serialization.json.JsonObject? {
        val request = buildJsonObject {
            // decodeToString replaces malformed UTF-8 with the replacement character instead of
            // throwing, so non-UTF-8 bytes reach the door altered.
            put("doc", document.decodeToString())
            put("sig", signature.decodeToString())
            put("cc", cc)
        }
        // LinkageError is caught too, so a missing or broken native library
        // counts as a failure.
        val out = try {
            // A null reply stays null; a reply that is not a JSON object throws and is caught
            // below.
            door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.market", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.market", e.javaClass.simpleName)
            null
        }
        // A missing "row" key or a non-object value yields null.
        return out?.get("row") as? kotlinx.serialization.json.JsonObject
    }
}
