package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.json.JsonObject

/**
 * What a session operation came back with, as a value rather than an exception.
 */
internal sealed interface SessionAnswer {

    /** The tunnel is up and live. */
    data class Connected(val facts: ConnectedFacts) : SessionAnswer

    /**
     * The server refused, with a reason the app can branch on.
     *
     * [from] names where the refusal came from, [holdsPath] tells whether the path is still held,
     * and [ip] is an optional JSON body carried with the refusal; `null` when there is none.
     */
    data class Refused(
        val code: ReasonCode,
        val retryAfterMs: Long?,
        val from: String,
        val holdsPath: Boolean,
        val ip: JsonObject? = null,
    ) : SessionAnswer

    /** The operation failed with [code]. */
    data class Failed(val code: ReasonCode) : SessionAnswer

    /**
     * These carry no fields, so each is one shared instance; match them with `is` or `==`. As data
     * objects their toString prints the bare name.
     */
    data object Declined : SessionAnswer

    data object Done : SessionAnswer

    data object HandedOff : SessionAnswer

    data object Plain : SessionAnswer

    /** A swap went wrong with [code]. */
    data class SwappedBroken(val code: ReasonCode) : SessionAnswer
}
