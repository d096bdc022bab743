package com.seldafen.tunnel.ip

import com.seldafen.jni.FvpnDoor
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

/**
 * The IP card's control plane over the `any.ip_*` doors: builds the mint ask, settles its
 * answer together with the pending keep, and builds the release body.
 */
class IpMint(
    private val inputs: suspend () -> IpMintInputs?,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val post: suspend (wire: String) -> Int = { 0 },
    private val door: ((String) -> String?)? = null,
    private val claimDoor: ((String) -> String?)? = null,
) {
    /** Requests a fresh registration on the next [ask]; cleared once an ask has been built. */
    @Volatile var wantNew: Boolean = false

    /** Receives the settled answer of a fresh registration instead of [IpStore.setLast]. */
    @Volatile var onNew: ((JsonObject) -> Unit)? = null

    /**
     * Builds the mint ask for [body] and returns the [IpAsked] to POST and settle, or `null`
     * when there is no key, the add-on is not live, the door yields nothing, or on failure.
     */
    suspend fun ask(body: String): IpAsked? {
        try {
            // Key and wallet are read in one snapshot so the wallet always belongs to the key used
            // below.
            val (key, wallet) = IpStore.snapshot { k, w -> k to w }
            val i = if (key == null) null else inputs()
            if (key == null || i == null || !i.addonLive) return null
            // An unreadable or absent wallet is passed on as JSON null.
            val w: JsonElement = wallet?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
                ?: JsonNull
            val asked = IpDoor.mintAsk(body, w, true, true, i.premium, wantNew, i.ipKeys, now(), door)
            // Returning here leaves wantNew set, so the fresh registration is requested again on
            // the next ask.
            val pending = asked?.second ?: return null
            // The sink is captured before wantNew is cleared, so only the answer to this ask goes
            // to onNew.
            val sink = if (wantNew) onNew else null
            wantNew = false
            return IpAsked(asked.first) { raw -> settle(pending, raw, key, sink) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).w("ip mint: ask failed err=%s", e.javaClass.simpleName)
            return null
        }
    }

    /**
     * Whether the stored wallet needs a release; `false` without a key, without a live add-on,
     * or on failure.
     */
    suspend fun needsIpd(): Boolean {
        try {
            val (key, wallet) = IpStore.snapshot { k, w -> k to w }
            if (key == null) return false
            val i = inputs() ?: return false
            if (!i.addonLive) return false
            val w = wallet?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
                ?: JsonObject(emptyMap())
            // A null verdict from the door counts as no release needed.
            return IpDoor.needsIpd(w, now(), claimDoor) ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
    }

    /** The `ip_claim` release body for the current pool, or `null` (no key, no pool, or failure). */
    suspend fun releaseBody(): String? {
        try {
            val key = IpStore.key() ?: return null
            val pools = inputs()?.pools ?: JsonArray(emptyList())
            val keepPool = IpDoor.keepPool(pools, IpStore.pool(), claimDoor) ?: return null
            return IpDoor.releaseBody(
                key, keepPool, false, now(),
                claimDoor ?: { b: String -> FvpnDoor.call("any.ip_claim", b) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Applies the POST answer to the wallet, publishes it, then sends the pending keep. A keep
     * that is not confirmed stays pending for the next pass.
     */
    private suspend fun settle(
        pending: JsonObject,
        answer: String,
        key: ByteArray,
        sink: ((JsonObject) -> Unit)?,
    ) {
        // Inputs are read again when the answer arrives; missing inputs count as an add-on that is
        // not live.
        val i = inputs()
        val liveAddon = i?.addonLive ?: false
        // The lambda returns the new wallet text together with the result; a null settle ends here
        // without touching the pending keep.
        val settled = IpStore.updateWallet { w ->
            val wallet = w?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
                ?: JsonObject(emptyMap())
            val result = IpDoor.mintSettle(pending, answer, wallet, liveAddon, door)
            result?.wallet?.toString() to result
        } ?: return
        // Only an answer carrying a state is published.
        val published = settled.answer?.takeIf { (it["state"] as? JsonPrimitive)?.contentOrNull != null }
        if (published != null) {
            if (sink != null) sink(published) else IpStore.setLast(published.toString())
        }
        // A keep from this answer takes precedence over one left pending earlier; with neither,
        // nothing is sent.
        val keep = settled.keep ?: IpStore.pendingKeep() ?: return
        val pools = i?.pools ?: JsonArray(emptyList())
        val keepPool = IpDoor.keepPool(pools, IpStore.pool(), claimDoor)
        val wire = keepPool?.let { IpDoor.keepBody(key, it, keep, claimDoor) }
        // Without a pool or a body the keep is stored so the next pass retries it.
        if (wire == null) {
            IpStore.setPendingKeep(keep)
            return
        }
        try {
            val status = post(wire)
            val claim = claimDoor ?: { b: String -> FvpnDoor.call("any.ip_claim", b) }
            // Only an explicit true clears the keep; false or null leaves it pending.
            if (IpDoor.keepAnswer(status, claim) == true) {
                IpStore.setPendingKeep(null)
            } else {
                IpStore.setPendingKeep(keep)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed POST also leaves the keep pending.
            IpStore.setPendingKeep(keep)
            Timber.tag(TAG).w("ip mint: keep failed err=%s", e.javaClass.simpleName)
        }
    }

    private companion object {
        const val TAG = "NE"
    }
}
