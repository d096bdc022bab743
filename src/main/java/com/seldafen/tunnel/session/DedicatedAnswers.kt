package com.seldafen.tunnel.session

import com.seldafen.tunnel.ip.IpDoor
import com.seldafen.tunnel.ip.IpStore
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Records dedicated-ip answers in [IpStore]. Both calls are best-effort: any failure other than
// cancellation is swallowed.
internal object DedicatedAnswers {
    suspend fun connected(body: String, pool: String) {
        try {
            IpDoor.answer("connect", 200, body, System.currentTimeMillis() / 1000)
                ?.let { IpStore.setLast(it.toString()) }
            // The pool is stored even when the answer yields null.
            IpStore.setPool(pool)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine still propagates; the Throwable catch
            // below would otherwise swallow it.
            throw e
        } catch (_: Throwable) {
        }
    }

    // Stores the refused ip only when it carries a "state"; best-effort like [connected].
    suspend fun refused(ip: JsonObject?) {
        // A null ip, a missing or non-primitive state, or a JSON null state stores nothing.
        if ((ip?.get("state") as? JsonPrimitive)?.contentOrNull == null) return
        try {
            IpStore.setLast(ip.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
        }
    }
}
