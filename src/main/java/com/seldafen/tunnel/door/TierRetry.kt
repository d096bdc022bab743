/*
 * Asks a native door whether a mint attempt that failed with a reason code should stop, retry in
 * another tier, or first re-read the tier. step encodes the code, the current tier, whether a
 * retry already happened and the refresh outcome as JSON, then maps the reply's "do" field to a
 * Step. mint loops over attempt and consults step once with NotRead, and a second time with the
 * refreshed tier only if the first answer is Refresh. The loop ends when an attempt returns or
 * when a step other than Retry rethrows the original exception.
 */
package com.seldafen.tunnel.door

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

object TierRetry {
    /**
     * The three cases serialize differently, so the door can tell a skipped refresh (null) from
     * one that found no tier ({"tier": null}) and from one that found a tier.
     */
    sealed interface Read {
        data object NotRead : Read

        data object Failed : Read

        data class Held(
            val tier: Tier,
        ) : Read
    }

    sealed interface Step {
        data class Retry(
            val tier: Tier,
        ) : Step

        data object Refresh : Step

        data object Stop : Step
    }

    fun step(
        code: ReasonCode,
        tier: Tier,
        retried: Boolean,
        read: Read,
        door: (String) -> String? = { FvpnDoor.call("app.mint_tier_retry", it) },
    ): Step {
        val body =
            buildJsonObject {
                put("code", code.id)
                put("tier", tier.wireValue)
                put("retried", retried)
                when (read) {
                    Read.NotRead -> put("refreshed", JsonNull)
                    Read.Failed ->
                        put(
                            "refreshed",
                            buildJsonObject { put("tier", JsonNull) },
                        )
                    is Read.Held ->
                        put(
                            "refreshed",
                            buildJsonObject { put("tier", read.tier.wireValue) },
                        )
                }
            }
        // A failed door call or an unparsable reply is logged by its error class only and stops the climb.
        val out =
            try {
                door(body.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
            } catch (e: Exception) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.mint_tier_retry", e.javaClass.simpleName)
                null
            } catch (e: LinkageError) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.mint_tier_retry", e.javaClass.simpleName)
                null
            } ?: return Step.Stop
        // A missing or unknown "do" value yields Stop, and so does a "retry" whose "tier" matches
        // no Tier.wireValue.
        return when (out["do"]?.jsonPrimitive?.contentOrNull) {
            "refresh" -> Step.Refresh
            "retry" ->
                Tier.entries
                    .firstOrNull {
                        it.wireValue ==
                            out["tier"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                    }?.let(Step::Retry)
                    ?: Step.Stop
            else -> Step.Stop
        }
    }

    /**
     * Runs [attempt] in [tier]; on a [ReasonCodeException] asks the door for the next step, reading
     * [refreshTier] only when it asks for a refresh, and retries in the tier it names.
     */
    suspend fun <T> mint(
        tier: Tier,
        refreshTier: suspend () -> Tier?,
        door: (String) -> String? = { FvpnDoor.call("app.mint_tier_retry", it) },
        attempt: suspend (Tier) -> T,
    ): T {
        var current = tier
        var retried = false
        while (true) {
            try {
                return attempt(current)
            } catch (reason: ReasonCodeException) {
                // The first ask always reports NotRead, so refreshTier runs only when the door
                // asks for a refresh.
                val first = step(reason.code, current, retried, Read.NotRead, door)
                val next =
                    if (first == Step.Refresh) {
                        step(
                            reason.code,
                            current,
                            retried,
                            refreshTier()?.let(Read::Held) ?: Read.Failed,
                            door,
                        )
                    } else {
                        first
                    }
                if (next is Step.Retry) {
                    current = next.tier
                    // Once set, retried stays true so the door can end the climb; the loop has no
                    // count limit of its own.
                    retried = true
                } else {
                    // Rethrows the caught exception unchanged, so callers see the original reason
                    // code.
                    throw reason
                }
            }
        }
    }
}
