package com.seldafen.tunnel.identity

/**
 * Thrown when a local throttle short-circuits an attempt.
 *
 * @param minWaitMs Remaining time until the next attempt is allowed.
 */
public class ThrottledException(
    public val minWaitMs: Long,
) : Exception("throttled locally, retry in ${minWaitMs}ms")
