package com.seldafen.tunnel.net

import com.seldafen.jni.FvpnRedial
import kotlin.random.Random

/**
 * The [ChannelRedial] backed by the native [FvpnRedial] policy.
 */
class NativeRedial private constructor(private val policy: FvpnRedial) : ChannelRedial {

    override fun opened(nowMs: Long) = policy.opened(nowMs)

    /**
     * Each end draws a new random Long and passes it to the native policy with the time.
     */
    override fun ended(nowMs: Long): Long = policy.ended(nowMs, Random.nextLong())

    override fun reset() = policy.reset()

    override fun close() = policy.close()

    /**
     * The constructor is private, so every instance comes from here and wraps a policy that was
     * created.
     */
    companion object {

        // The policy for the push channel; null when the native policy cannot be created.
        fun push(): ChannelRedial? = FvpnRedial.create(0)?.let { NativeRedial(it) }
    }
}
