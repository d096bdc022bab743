package com.seldafen.tunnel.net

/**
 * The reconnect policy of a channel: told when the channel opens and ends, it decides when the
 * next dial may go out.
 */
interface ChannelRedial {
    /** The channel was opened at [nowMs]. */
    fun opened(nowMs: Long)

    /** The channel ended at [nowMs]; returns the policy's answer for when to redial. */
    fun ended(nowMs: Long): Long

    /** Resets the policy's backoff state. */
    fun reset()

    /** Releases the policy. */
    fun close() = Unit
}
