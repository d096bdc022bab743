package com.seldafen.tunnel.ip

import android.content.Context
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.TunnelIdentity
import com.seldafen.tunnel.net.NetRequest
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Entry points to the premium-IP wallet kept in [IpStore].
 *
 *  - [takeIpn] reads the banked pick.
 *  - [dropIpn] removes a pick by its token.
 *  - [mintIpn] asks for the next one.
 *
 * Every wallet read and change goes through [IpStore.updateWallet]. Except for [body], every call is
 * best effort: a failure comes back as null, no change, [IpnMint.Failed] or 0 instead of throwing.
 */
object IpRelease {

    /**
     * Read the banked pick without writing the wallet back. Returns its token, or null when there is
     * none or the read fails.
     */
    suspend fun takeIpn(context: Context, now: Long = System.currentTimeMillis() / 1000): String? = try {
        IpStore.install(context.applicationContext)
        IpStore.updateWallet { json ->
            val wallet = json?.let {
                // A stored value that is not valid JSON is read as an empty wallet instead of
                // failing the call.
                runCatching { Json.parseToJsonElement(it) }.getOrNull()
            } ?: JsonObject(emptyMap())
            val taken = IpDoor.takeIpn(wallet, now)
            // null: nothing is written back.
            Pair(null, taken?.ipn)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below never swallows coroutine cancellation.
        throw e
    } catch (_: Exception) {
        null
    }

    /** Drop the pick with [token] from the wallet. */
    suspend fun dropIpn(context: Context, token: String, now: Long = System.currentTimeMillis() / 1000) {
        try {
            IpStore.install(context.applicationContext)
            IpStore.updateWallet { json ->
                val wallet = json?.let {
                    runCatching { Json.parseToJsonElement(it) }.getOrNull()
                } ?: JsonObject(emptyMap())
                val next = IpDoor.dropIpn(wallet, token, now)
                // null: nothing is written; otherwise this JSON is stored.
                Pair(next?.toString(), Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best effort: a failed update leaves the wallet as it was.
        }
    }

    /**
     * Request the next pick by minting at [Tier.PREMIUM] with `wantNew` set, and read the machine's
     * answer from the mint observer. Failures fold into [IpnMint.Failed].
     */
    suspend fun mintIpn(context: Context): IpnMint {
        return try {
            IpStore.install(context.applicationContext)
            val identity = TunnelIdentity.of(context.applicationContext)
            // Catch the machine's answer through the observer, then withdraw it.
            var seen: JsonObject? = null
            // The observer is set before the mint starts so an answer sent during the mint is
            // caught.
            identity.ipMint.onNew = { seen = it }
            identity.ipMint.wantNew = true
            try {
                identity.mint(Tier.PREMIUM)
            } finally {
                identity.ipMint.wantNew = false
                identity.ipMint.onNew = null
            }
            // No observed answer, or any state other than ip.limit, counts as Held.
            when ((seen?.get("state") as? JsonPrimitive)?.content) {
                "ip.limit" -> IpnMint.Cap(
                    (seen?.get("next_new_at") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull,
                )
                else -> IpnMint.Held
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            IpnMint.Failed
        }
    }

    /** The release body from the identity's IP mint, for the caller to [post]. */
    suspend fun body(context: Context): String? {
        IpStore.install(context.applicationContext)
        return TunnelIdentity.of(context.applicationContext).ipMint.releaseBody()
    }

    /**
     * Post [body] as JSON to /v1/ip over the identity's current net driver. Returns the HTTP status,
     * or 0 when there is no driver, no response, or the request fails.
     */
    suspend fun post(context: Context, body: String): Int = try {
        val net = TunnelIdentity.of(context).netNow()
        // With no current driver nothing is sent and the result is 0.
        if (net == null) 0 else {
            net.send(
                NetRequest(
                    "POST", "session.example", "/v1/ip",
                    listOf("Content-Type" to "application/json"), body.toByteArray(Charsets.UTF_8),
                ),
            )?.status ?: 0
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        0
    }
}
